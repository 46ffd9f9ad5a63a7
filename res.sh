#!/usr/bin/env bash
# Build step, run by pom.xml: unpacks the AARs in target/aar, puts their classes in target/classes,
# and makes every R class and the resource apk in one aapt run, so that their ids agree.
set -e
cd "$(dirname "$0")/target"
res=(-S ../src/main/res); packages=()
mkdir -p classes generated-sources/r test-classes/com/android/tools
for aar in aar/*.aar; do
  dir=${aar%.aar}; rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
  [ -d "$dir/res" ] || continue
  # aapt rejects <id name=...> in values files; <item type="id"> says the same.
  grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
printf 'android_resource_apk=target/resources.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\n' \
  > test-classes/com/android/tools/test_config.properties
