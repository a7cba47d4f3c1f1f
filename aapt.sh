#!/usr/bin/env bash
# Called by the build (pom.xml, generate-sources) with the build directory: unpacks the AARs that Maven copied to
# its aars/ and puts their classes in its classes/, makes R for the app and for each library that has resources,
# the resources file resources.ap_, and the test_config.properties through which Robolectric finds the manifest
# and that file.
set -euo pipefail
cd "$(dirname "$0")"
t="${1:-$PWD/target}"
mkdir -p "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for f in "$t"/aars/*.aar; do
  a="${f%.aar}/"
  [ -d "$a" ] || unzip -qo "$f" -d "$a"
  for j in "$a"classes.jar "$a"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
  done
  if [ -d "${a}res" ]; then
    res+=(-S "${a}res")
    pkgs+=("$(grep -o 'package="[^"]*"' "${a}AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=tech.lordanex.vonschedulernotes
PROPS
