#!/usr/bin/env bash
# Unpacks the AAR dependencies (Maven puts none on a class path) and runs aapt, which writes R and
# the binary resources that Robolectric reads. Run by Maven in generate-sources; $1 = project root.
set -euo pipefail
root=$(cd "$1" && pwd)
t=$(mkdir -p "${2:-$root/target}" && cd "${2:-$root/target}" && pwd)
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/aar-x"

unpack() { # $1 = aar, $2 = where its classes go
  local d="$t/aar-x/$(basename "$1" .aar)"
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x "META-INF/*" >/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x "META-INF/*" >/dev/null; done
  return 0
}

res_args=(); pkgs=()
for a in "$t"/aar/*.aar; do
  [ -f "$a" ] || continue
  unpack "$a" "$t/classes"
  d="$t/aar-x/$(basename "$a" .aar)"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
for a in "$t"/aar-test/*.aar; do
  [ -f "$a" ] || continue
  [ -f "$t/aar/$(basename "$a")" ] && continue
  unpack "$a" "$t/test-classes"
done

mkdir -p "$root/src/main/assets"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.zalrevik
PROPS
