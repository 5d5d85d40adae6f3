#!/usr/bin/env bash
# Build step run by Maven (pom.xml, generate-sources) with the folder of the copied AARs.
# Debian's aapt compiles src/main/res together with every AAR's res into target/resources.ap_ and
# writes R for the app, for com.alvevik.tuneannouncerlib and for each AAR's own package. Each AAR's
# classes go where javac and the tests see them (androidx.test's where only the tests do), and
# Robolectric is told where the compiled resources are.
set -euo pipefail
cd "$(dirname "$0")"
aars=$1
mkdir -p target/classes target/test-aar-classes target/test-classes/com/android/tools target/generated-sources/r

res=(-S src/main/res)
packages=com.alvevik.tuneannouncerlib
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  manifest=$dir/AndroidManifest.xml
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)
  case "$dir" in */androidx.test*) classes=target/test-aar-classes ;; *) classes=target/classes ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then jar=$(realpath "$jar"); (cd "$classes" && jar xf "$jar"); fi
  done
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F target/resources.ap_ -J target/generated-sources/r \
  --extra-packages "$(echo "$packages" | tr ':' '\n' | sort -u | paste -sd:)"

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.alvevik.tuneannouncer
EOF
