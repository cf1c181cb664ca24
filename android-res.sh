#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has copied
# the AARs to target/aar/main (app) and target/aar/test (test-only). It
#  1. unpacks each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into
#     target/test-classes): Maven puts no AAR on a class path;
#  2. runs aapt over src/main/res + every library's res/ into target/resources.ap_ (binary
#     resources for Robolectric) and writes R.java for the app and for each library package
#     (library code uses its own R, e.g. android.support.v7.appcompat.R, not in classes.jar);
#  3. writes target/test-classes/com/android/tools/test_config.properties, where Robolectric
#     looks for the manifest and the resources apk.
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
t=$base/target
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "android-res.sh: needs Debian's aapt and $framework: apt-get install aapt android-framework-res" >&2
  exit 1
fi

extract() { # zip file, destination dir (unzip is much faster; jar comes with every JDK)
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

rm -rf "$t/aar/x"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for scope in main test; do
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$t/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir" && extract "$aar" "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && extract "$jar" "$dest"
    done
    [ "$scope" = main ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  done
done

rm -f "$t/classes/META-INF/MANIFEST.MF" "$t/test-classes/META-INF/MANIFEST.MF"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$t/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  --custom-package com.bradavik.ads -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.bradavik.ads
PROPS
