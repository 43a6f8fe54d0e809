#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes onto the class path, res to aapt) and packages the app's
# resources with Debian's aapt 1 into target/resources.ap_, with an R class for each library.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r"
mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res_args=() packages=()
for aar in "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out="$t/test-classes"
  [ -e "$t/aar/main/$name.aar" ] && out="$t/classes"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  if [ -d "$dir/res" ] && [ "$out" = "$t/classes" ]; then
    # aapt 1 takes ids only as <item type="id" .../>.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' || true
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# The app compiles against its own src/main/java/com/qualevel/agent/R.java (public.xml pins its ids).
rm -f "$t/generated-sources/r/com/qualevel/agent/R.java"
