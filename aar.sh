# Run by Maven (generate-sources) after the AndroidX AARs are copied to target/aar. Maven puts no AAR
# on a class path and AARs ship no R class: their classes.jar go into target/classes, and Debian's
# aapt links their resources with src/main/AndroidManifest.xml into the R classes and target/res.apk
# (the resources Robolectric reads).
set -e
cd target
rm -rf aar-x r-gen
mkdir -p aar-x r-gen classes
res=""
packages=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'; fi
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects <id name=...>; <item type="id" name=...> is the same resource.
        if [ -f "$dir/res/values/values.xml" ]; then
            sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
        fi
        res="$res -S $dir/res"
    fi
    packages="$packages${packages:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f --auto-add-overlay -m -J r-gen -M ../src/main/AndroidManifest.xml $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F res.apk
javac -nowarn -d classes $(find r-gen -name R.java)
