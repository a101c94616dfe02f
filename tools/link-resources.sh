#!/usr/bin/env bash
# Unzips the support library AARs that Maven copied to TARGET/aars, puts their classes on the
# class path (main ones in classes, test ones in test-classes) and links their res/ with the
# app's res/ through Debian's aapt, which writes R.java and the resource apk Robolectric reads.
set -e
t=$1
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p "$out"
  for a in "$t"/aars/$scope/*.aar; do
    [ -e "$a" ] || continue
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
  done
done
res=()
for d in "$t"/aar/*/res; do [ -d "$d" ] && res+=(-S "$d"); done
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.transition:android.support.v7.cardview \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
