#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes where javac, kotlinc and surefire see them (target/classes),
# links the app's and the AARs' resources and assets with Debian's aapt into target/ruqi.apk,
# compiles the libraries' R classes, and tells Robolectric where the apk and manifest are.
set -euo pipefail
top=$PWD
cd target
mkdir -p classes gen test-classes/com/android/tools
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
done
# aapt v1 rejects the <id name="x"/> shorthand
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
res=()
for r in aar/*/res; do res+=(-S "$r"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u)
# the committed sa.nordelor.app.R stays the app's R: aapt writes the libraries' R classes only
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J gen \
  --custom-package $(echo "$pkgs" | head -1) --extra-packages $(echo "$pkgs" | tail -n +2 | paste -sd:) -F ruqi.apk
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=sa.nordelor.app\n' \
  "$PWD/ruqi.apk" "$top/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
