#!/bin/sh
# Unpacks the support-library AARs onto the class path and builds R and the resource table with aapt.
set -e
T=target
AAR=$T/aar
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
for a in $AAR/*.aar; do
  n=$(basename "$a" .aar); d=$AAR/$n
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "../$n.aar"); fi
  out=$T/classes
  case $n in androidx.test*) out=$T/test-classes;; esac
  if [ -f "$d/classes.jar" ]; then (cd "$out" && jar xf "$OLDPWD/$d/classes.jar"); fi
done
S=""
for n in com.android.support.appcompat-v7 com.android.support.support-compat com.android.support.support-media-compat com.android.support.coordinatorlayout com.github.sundeepk.compact-calendar-view; do
  if [ -d "$AAR/$n/res" ]; then S="$S -S $AAR/$n/res"; fi
done
A=""; if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:com.github.sundeepk.compactcalendarview \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ $A
mkdir -p $T/test-classes/com/android/tools
{
  echo "android_resource_apk=$PWD/$T/resources.ap_"
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_custom_package=com.melridor.fit.ncsist"
  if [ -d src/main/assets ]; then echo "android_merged_assets=$PWD/src/main/assets"; fi
} > $T/test-classes/com/android/tools/test_config.properties
