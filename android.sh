#!/usr/bin/env bash
# Android build step (run by Maven at initialize): unpacks the AARs that Maven copied to
# target/aar-files and links resources with Debian's aapt (R classes for the app and every
# library).
set -euo pipefail
cd "$(dirname "$0")"
args=(); pkgs=()
mkdir -p target/classes
for f in target/aar-files/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$f" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' "$d"/res/values/values.xml 2>/dev/null || true
    touch "$d/.done"
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o -u "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
rm -rf target/generated-sources/r; mkdir -p target/generated-sources/r
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The R classes that src/ holds itself keep their own ids.
for r in $(cd src/main/java && find . -name R.java); do rm -f "target/generated-sources/r/$r"; done
