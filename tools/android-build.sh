#!/usr/bin/env bash
# The Android build's part that Maven has no plugin for here (run by exec-maven-plugin in
# generate-sources): unpacks the AARs that maven-dependency-plugin copied, compiles the app's and
# every library's resources with Debian's aapt into one table, writes the libraries' R classes,
# and tells Robolectric where the binary resources are.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Each AAR: classes.jar and libs/*.jar into the class folder of its scope, res/ to aapt.
res_args=() packages=()
for scope_dir in "$target"/aars/*/; do
  scope=$(basename "$scope_dir")
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$scope_dir"*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # aapt v1 takes no <id name="x"/> in values.
      [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' \
        -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# The manifest as Gradle would merge it: the application id in place of its placeholder.
sed 's/\${applicationId}/africa.cloaf.sos/g' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# framework-res.apk is API 29: a stub "android" package adds the newer attributes in use
# (lStar in androidx.core, the shortService service type). It goes first, so its flags win.
mkdir -p "$out/framework-stub/res/values"
echo '<manifest package="android"/>' > "$out/framework-stub/AndroidManifest.xml"
cat > "$out/framework-stub/res/values/attrs.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
    <attr name="foregroundServiceType">
        <flag name="dataSync" value="0x01" />
        <flag name="mediaPlayback" value="0x02" />
        <flag name="phoneCall" value="0x04" />
        <flag name="location" value="0x08" />
        <flag name="connectedDevice" value="0x10" />
        <flag name="mediaProjection" value="0x20" />
        <flag name="shortService" value="0x800" />
    </attr>
    <public type="attr" name="foregroundServiceType" id="0x01010599" />
</resources>
EOF
aapt package -f -x -M "$out/framework-stub/AndroidManifest.xml" -S "$out/framework-stub/res" \
  -F "$out/framework-stub.apk" 2>&1 | { grep -v -E 'entry (index|count)' || true; }

rm -rf "$target/generated-sources/r"/*
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$out/framework-stub.apk" -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" --output-text-symbols "$out" -F "$out/resources.ap_" 2>&1 \
  | { grep -v -E 'entry (index|count)|^ *$' || true; }
# The app's R is the hand-written src/main/java/africa/cloaf/sos/R.java; aapt's copy is kept
# beside it for comparison.
mv "$target/generated-sources/r/africa/cloaf/sos/R.java" "$out/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=africa.cloaf.sos
EOF
