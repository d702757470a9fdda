#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path: unpack each AAR in target/aar
# and its classes.jar into target/classes, then let Debian's aapt compile the app's and the AARs'
# resources into target/resources.ap_ (read by Robolectric) and write the libraries' R classes.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes r
res=() packages=()
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    [ -d "$dir/res" ] || continue
    res+=(-S "$dir/res")
    # This aapt knows no <id> tags and no android:lStar (API 31), which Compose does not use.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
done
aapt package -m -f --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
# src/main/java holds the app's own R.
rm r/com/example/baskit/R.java
javac -nowarn -d classes $(find r -name R.java)
