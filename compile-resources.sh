#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): compiles src/main/res with Debian's aapt into the
# resource apk that Robolectric reads, together with the resources of the AndroidX AARs that
# dependency:copy-dependencies put in <target>/aar, and makes their R classes with the same ids.
# Each AAR's classes go beside the app's classes, since Maven puts no AAR on a class path.
set -euo pipefail
target=${1:-target}
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt 10 does not know the <id name="…"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

generated=$target/generated-sources/aapt
rm -rf "$generated"
mkdir -p "$generated"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$generated" \
    -F "$target/resources.ap_"
# The app's own R.java, with its fixed ids, is in src/main/java.
rm "$generated/bh/truetech/codedraft/R.java"
