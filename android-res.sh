#!/bin/bash
# Run by Maven: unpacks the AARs that it copied onto the class path, makes R with aapt and tells
# Robolectric where the manifest and resources are.
set -e
cd target
mkdir -p aar r test-classes/com/android/tools
res= pkgs=
for scope in compile test; do
  for aar in dependency/$scope/*.aar; do
    dir=aar/$(basename $aar .aar)
    mkdir -p $dir && (cd $dir && jar xf ../../$aar)
    out=classes; [ $scope = test ] && out=test-classes
    [ -f $dir/classes.jar ] && mkdir -p $out && (cd $out && jar xf ../$dir/classes.jar)
    if [ -n "$(ls -A $dir/res 2>/dev/null)" ]; then
      res="$res -S $dir/res"
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
    fi
  done
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res --extra-packages ${pkgs#:} -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  $(realpath ../src/main/AndroidManifest.xml) $PWD/app.ap_ > test-classes/com/android/tools/test_config.properties
