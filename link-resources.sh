#!/usr/bin/env bash
# Unpacks each AAR in $1, puts its jars into $2/classes, links the app's resources with the AARs' into
# $2/resources.ap_ and writes the R classes, for the app's packages and each library with resources, into $2/r.
set -e
res=() packages=com.beltenix.clean:androidx.media
for file in "$1"/*.aar; do
    aar=${file%.aar}
    rm -rf "$aar" && mkdir "$aar" && (cd "$aar" && jar xf "$file")
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2/classes" && jar xf "$jar")
    done
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    [ -s "$aar/R.txt" ] && packages+=:$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$2/resources.ap_" -J "$2/r" --extra-packages "$packages"
