#!/bin/sh
# Called by the pom's antrun step: aapt.sh CLASSES_DIR AAR...
# Maven puts no AAR on a class path, so each AAR is unpacked here and its classes.jar is unzipped
# into CLASSES_DIR. For the app's own AARs (CLASSES_DIR target/classes) Debian's aapt then links
# src/main/res with every AAR's res/ into target/dnms.apk (manifest, resources and assets, which
# Robolectric reads) and writes R.java for the app and for each AAR's package.
set -e
classes=$1
shift
mkdir -p "$classes"
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
[ "$classes" = target/classes ] || exit 0
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "${packages#:}" -F target/dnms.apk
