#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts the classes of every unpacked AAR on the class
# paths, and makes the resource APK and every R class with Debian's aapt from the app's res/ and
# the res/ of each AAR. Robolectric finds the APK and the manifest through
# com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
handler=node_modules/react-native-exception-handler/android/src/main
res=(-S src/main/res -S "$handler/res")
# uCrop is made for the old support library: rewritten to androidx once
for file in "$out"/aar/ucrop-*.aar; do
  if [ ! -f "$file.jetified" ]; then
    java -cp "$out/jetifier/*" scripts/Jetify.java "$file" "$file.new"
    mv "$file.new" "$file"
    touch "$file.jetified"
  fi
done
packages=(cn.raltalin.light.graffiti cn.raltalin.light.media cn.raltalin.light.exception com.masteratul.exceptionhandler)
for file in "$out"/aar/*.aar; do
  aar="${file%.aar}"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
  for jar in "$aar"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"; done
  if [ -n "$(ls -A "$aar/res" 2>/dev/null)" ]; then
    package=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # aapt knows <item type="id"> only
    sed -i 's|<id name=|<item type="id" name=|' "$aar"/res/values/values.xml 2>/dev/null || true
    res+=(-S "$aar/res")
    # androidx.cardview's R is part of the sources
    [ "$package" != androidx.cardview ] && packages+=("$package")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# the manifest too, so that Robolectric registers its receivers
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$out/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$out/test-classes/com/android/tools/test_config.properties"
