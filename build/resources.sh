#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin): unpacks the AARs, makes R and resources.ap_ with
# Debian's aapt from src/main/res and the AARs' res, and puts the AARs' classes on the class paths.
set -euo pipefail
base=$1 target=$2 pkg=$3
packages=com.dalrovia.util:com.dalrovia.droidcontrol.license
res=(-S "$base/src/main/res")

unpack() { # $1: folder of .aar files, $2: classes folder they go to
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && (cd "$2" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 rejects the short form <id name="x"/>.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
      res+=(-S "$dir/res")
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
  done
}
unpack "$target/aars" "$target/classes"
unpack "$target/aars-test" "$target/test-classes"

mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$packages" -J "$target/generated-sources/r" -F "$target/resources.ap_"
