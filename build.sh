#!/bin/sh
# Run by Maven (generate-sources) with java.home: unpacks the AARs (classes into target/classes),
# makes R and the resource APK with Debian's aapt, and builds native-lib against Debian's OpenCV,
# with opencv_java3 linked to Debian's libopencv_java4*.so.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r $t/native
for a in $t/aar/*.aar; do
  unzip -oq "$a" -d "${a%.aar}"
  unzip -oq "${a%.aar}/classes.jar" -d $t/classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in $t/aar/*/res; do echo "-S $r"; done) -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
g++ -O2 -shared -fPIC -I"$1/include" -I"$1/include/linux" $(pkg-config --cflags opencv4) \
  -o $t/native/libnative-lib.so src/main/cpp/native-lib.cpp -lopencv_video -lopencv_core
ln -sf "$(ls /usr/lib/jni/libopencv_java4*.so | head -n 1)" $t/native/libopencv_java3.so
