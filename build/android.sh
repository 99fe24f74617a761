#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AndroidX AARs that the dependency
# plugin copied into target/aars, puts their classes into target/classes, and links the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_ with the library R
# classes. The hand-written src/main/java/ru/zalranex/app/R.java stays the app's only R.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
X="$T/aar-x"
STAMP="$T/aapt.stamp"
if [[ -f "$STAMP" && -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets "$T/aars" -newer "$STAMP" -print -quit)" ]]; then
  exit 0
fi
rm -rf "$X" "$T/aapt-r" "$T/generated-sources/aapt"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt-r" "$T/generated-sources/aapt"

res=(-S src/main/res)
packages=()
for aar in "$T"/aars/*.aar; do
  d="$X/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [[ -f "$jar" ]] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  done
  if [[ -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then
    # aapt 1 knows neither the <id name="x"/> tag nor android:lStar (framework-res is API 29).
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n "$pkg" ]] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" "${res[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$T/aapt-r" -F "$T/resources.ap_"

(cd "$T/aapt-r" && find . -name R.java ! -path './ru/zalranex/app/R.java' -exec cp --parents {} "$T/generated-sources/aapt" \;)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=ru.zalranex.app
PROPS
touch "$STAMP"
