#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes on the class paths, and links the app's
# resources with theirs through Debian's aapt into the resource apk that Robolectric loads.
#   $1 runtime AARs (':'-separated), $2 test-only AARs, $3 framework-res.apk
set -euo pipefail
runtime_aars="$1"; test_aars="$2"; framework="$3"
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"

unpack() { # aar, classes dir -> prints the unpacked folder
  local aar="$1" classes="$2" dir
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    mkdir -p "$dir/res"
    # aapt 1 reads neither <id name=…/> nor format= on android: attrs, nor @id/ to ids it has not seen.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]+")#<attr \1#g' {} +
    find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  echo "$dir"
}

resource_dirs=() packages=()
IFS=':' read -r -a aars <<< "$runtime_aars"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar" "$target/classes")
  resource_dirs+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
IFS=':' read -r -a aars <<< "$test_aars"
for aar in "${aars[@]}"; do
  [ -n "$aar" ] && unpack "$aar" "$target/test-classes" > /dev/null
done

mkdir -p src/main/assets
extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${resource_dirs[@]}" -A src/main/assets \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/aapt" \
  --extra-packages "$extra"
# The committed R.java is the app's R class.
rm -f "$target/generated-sources/aapt/com/meldarex/mobile/R.java"

mkdir -p "$target/test-classes/com/android/tools"
for dir in "$target/test-classes"; do
  cat > "$dir/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=com.meldarex.mobile
PROPS
done
