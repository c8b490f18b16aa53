#!/usr/bin/env bash
# Android part of the Maven build (generate-sources): unpacks the AARs' classes onto the class
# paths, makes R for the app and each library package with aapt2, links the resources apk that
# Robolectric reads and writes Robolectric's test_config.properties.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$framework" ] ||
  { echo "needs Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
work=$out/android
stamp=$work/stamp
inputs=$(cat "$out"/aar-runtime.txt "$out"/aar-test.txt "$0"; find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" -type f -newer "$stamp" 2>/dev/null | head -1 || true)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$inputs" ] && [ -d "$out/classes/androidx" ]; then exit 0; fi
rm -rf "$work" "$out/generated-sources/r"
mkdir -p "$work/aars" "$work/flat" "$work/assets" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

# unpack: classes.jar and libs/*.jar of each AAR into the given class folder
unpack() { # aar dest-classes
  local dir=$work/aars/$(basename "$1" .aar)
  mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' >/dev/null
  done
  return 0
}
IFS=: read -ra runtime < "$out/aar-runtime.txt" || true
IFS=: read -ra testaars < "$out/aar-test.txt" || true
packages=()
resargs=()
for aar in "${runtime[@]}"; do
  [ -n "$aar" ] || continue
  unpack "$aar" "$out/classes"
  dir=$work/aars/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/flat/$(basename "$aar" .aar).zip"
    resargs+=(-R "$work/flat/$(basename "$aar" .aar).zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$work/assets/"
done
for aar in "${testaars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$out/aar-runtime.txt"):" in *":$aar:"*) continue ;; esac
  unpack "$aar" "$out/test-classes"
done

# framework resources of API 31 that the libraries name and framework-res.apk (API 29) lacks
extra=$work/extra
mkdir -p "$extra/res/values"
{
  echo '<resources>'
  echo '  <attr name="lStar" format="float"/>'
  echo '  <public type="attr" name="lStar" id="0x01010647"/>'
  id=$((0x0106001d))
  for palette in neutral1 neutral2 accent1 accent2 accent3; do
    for shade in 0 10 50 100 200 300 400 500 600 700 800 900 1000; do
      echo "  <color name=\"system_${palette}_$shade\">#ff808080</color>"
      printf '  <public type="color" name="system_%s_%s" id="0x%08x"/>\n' "$palette" "$shade" "$id"
      id=$((id + 1))
    done
  done
  echo '</resources>'
} > "$extra/res/values/values.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$extra/AndroidManifest.xml"
aapt2 compile --dir "$extra/res" -o "$extra/res.zip"
aapt2 link --manifest "$extra/AndroidManifest.xml" "$extra/res.zip" -o "$extra/extra.apk"

# the app's own resources, last so that they win
cp -r "$base/src/main/assets/." "$work/assets/" 2>/dev/null || true
aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
extra_packages=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt2 link -I "$framework" -I "$extra/extra.apk" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${resargs[@]}" -R "$work/flat/app.zip" --extra-packages "$extra_packages" \
  -A "$work/assets" --java "$out/generated-sources/r" -o "$work/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$work/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$work/assets
android_custom_package=evtaren.app
PROPS
echo "$inputs" > "$stamp"
