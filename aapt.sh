#!/bin/sh
# Builds what the Android Gradle plugin would, for Maven: unpacks the AARs that Maven copied to
# target/aars, puts their classes in target/classes, and makes each edition's resource table with
# Debian's aapt (target/standard.ap_, target/twin.ap_), the library R classes in
# target/generated-sources/r, and the test_config.properties through which Robolectric finds them.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=
packages=com.getcapacitor.android
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d classes; fi
    done
    if [ -f "$dir/res/values/values.xml" ]; then
        # aapt 1 takes neither <id/> nor the API 31 attribute android:lStar.
        sed -i 's/<id name=/<item type="id" name=/; s/"android:lStar"/"android_lStar" format="float"/' "$dir/res/values/values.xml"
    fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
mkdir -p generated-sources/r
for edition in standard twin; do
    # The R sources, the same for both editions, come from the standard run; the twin edition
    # overlays src/twin/res (of several -S folders the first wins).
    extra="-J generated-sources/r --extra-packages $packages"
    if [ $edition = twin ]; then extra="-S ../src/twin/res"; fi
    aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
        $extra -S ../src/main/res -S $cap/res $res -A ../src/main/assets -A $cap/assets -F $edition.ap_
    mkdir -p $edition/com/android/tools
    printf 'android_resource_apk=target/%s.ap_\nandroid_merged_manifest=src/main/AndroidManifest.xml\nandroid_custom_package=com.norvovik.sage\n' \
        $edition > $edition/com/android/tools/test_config.properties
done
# The app's own R is the given src/main/java/com/norvovik/sage/R.java.
rm generated-sources/r/com/norvovik/sage/R.java
