#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path and
# packages the app's resources with theirs through Debian's aapt: R.java and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
pkgs=
for a in $t/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d"
    unzip -qo "$a" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes
    if [ -d "$d/res" ]; then
        [ ! -f "$d/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/' "$d/res/values/values.xml"
        res+=(-S "$d/res")
    fi
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "${pkgs#:}" -F $t/resources.ap_
