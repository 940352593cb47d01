#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res into R.java (for the app, the framework package and each
# AAR package whose R.txt is not empty) and the resource apk Robolectric reads.
set -euo pipefail
aars=$1 out=$2 root=$(cd "$(dirname "$0")/.." && pwd)
res=() pkgs=com.draterio.fndmob.android
for d in "$aars"/*/; do
  [ -s "$d/R.txt" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" \
  $([ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
