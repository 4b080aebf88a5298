#!/usr/bin/env bash
# Links src/main/res with the support AARs' res/ into R classes and a resource .ap_,
# and puts each AAR's classes.jar on the class path (unzipped into target/classes).
set -euo pipefail
aars=$1; target=$2; framework=$3
cd "$(dirname "$0")/.."
args=(); pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}; [ "$d" -nt "$a" ] || { rm -rf "$d"; unzip -qo "$a" -d "$d"; }
  d=$d/
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  fi
  if [ -f "$d/classes.jar" ] && [ ! "$target/classes/.aars" -nt "$a" ]; then
    mkdir -p "$target/classes"
    unzip -qo "$d/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
  fi
done
touch "$target/classes/.aars"
mkdir -p "$target/generated-sources/r"
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" --auto-add-overlay \
  -I "$framework" "${assets[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
