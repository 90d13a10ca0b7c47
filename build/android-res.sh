#!/usr/bin/env bash
# Does at generate-sources what the Android Gradle plugin would do for a unit-test build:
#  1. npm ci when node_modules is missing or older than package-lock.json (@capacitor/android);
#  2. unpacks the AARs that Maven copied into target/aar/{main,test}: their classes go to
#     target/classes or target/test-classes (Maven puts no AAR on a class path);
#  3. compiles app + Capacitor + AAR resources and assets with aapt (v1) into target/resources.ap_,
#     writes R.java for every library package, and checks the app's ids against its own R.java
#     (for the resources the app defines);
#  4. writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
ANDROID_ALL=$1   # the android-all jar (API 35) that the code compiles against

# npm keeps node_modules/.package-lock.json; it is older than package-lock.json after a change.
[ node_modules/.package-lock.json -nt package-lock.json ] || npm ci --no-audit --no-fund --loglevel=error >/dev/null

rm -rf "$T/aar-x" "$T/app-res" "$T/framework-extra" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res_dirs=() packages=(com.getcapacitor.android)
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    x=$T/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
    for lib in "$x"/libs/*.jar; do [ -e "$lib" ] && unzip -q -o "$lib" -d "$out"; done
    if [ -d "$x/res" ]; then
      # aapt v1 knows <item type="id" name=".."/>, not aapt2's <id name=".."/>.
      find "$x/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res_dirs+=(-S "$x/res")
    fi
    # Every AAR package gets an R class (non-namespaced, like AGP); ones without resources too.
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  done
done

rm -rf "$T/classes/META-INF" "$T/test-classes/META-INF"

# The app's res, with its checked-in values/public.xml giving each resource its R.java id.
cp -R src/main/res "$T/app-res"

# framework-res.apk is API 29; the libraries name android: attributes added later (android:lStar in
# androidx.core, android:windowSplashScreen* in core-splashscreen's values-v31). framework-extra.apk
# declares every public android attr of android-all (API 35) that API 29 lacks, with its real id.
# It must come before framework-res.apk in -I, or aapt cuts the attr type at API 29's entry count.
mkdir -p "$T/framework-extra/res/values"
echo '<manifest package="android"/>' > "$T/framework-extra/AndroidManifest.xml"
aapt dump resources "$FRAMEWORK" | sed -n 's/.*spec resource 0x0101[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' > "$T/framework-extra/api29-attrs.txt"
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' | python3 -c '
import re, sys
known = set(open(sys.argv[1]).read().split())
rows = sorted((int(v), n) for n, v in re.findall(r"int (\w+) = (\d+);", sys.stdin.read()) if n not in known)
with open(sys.argv[2], "w") as f:
    f.write("<resources>\n" + "".join("  <attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n" % (n, n, v) for v, n in rows) + "</resources>\n")
' "$T/framework-extra/api29-attrs.txt" "$T/framework-extra/res/values/attrs.xml"
aapt package -f -x -M "$T/framework-extra/AndroidManifest.xml" -S "$T/framework-extra/res" -F "$T/framework-extra.apk"

cp -R src/main/assets/. "$T/assets/" 2>/dev/null || true
cp -R "$CAP/assets/." "$T/assets/"

# First -S wins; --auto-add-overlay lets the later (library) dirs add resources.
aapt package -f --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml \
  -S "$T/app-res" -S "$CAP/res" "${res_dirs[@]}" \
  -A "$T/assets" -I "$T/framework-extra.apk" -I "$FRAMEWORK" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -m -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }

# The app keeps its own R.java; aapt's copy is only used to check the ids.
APP_R=$T/generated-sources/r/com/braronex/karpigames/R.java
python3 - src/main/java/com/braronex/karpigames/R.java "$APP_R" <<'PY'
import re, sys
def ids(path, pat):
    out = {}
    for cls, body in re.findall(r'static final class (\w+) \{(.*?)\n    \}', open(path).read(), re.S):
        for name, value in re.findall(pat, body):
            out[cls + '.' + name] = int(value, 0)
    return out
mine = ids(sys.argv[1], r'int (\w+) = (\d+);')
theirs = ids(sys.argv[2], r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);')
bad = ['%s: R.java %#x, aapt %#x' % (k, v, theirs[k])
       for k, v in mine.items() if k in theirs and theirs[k] != v]
if bad: sys.exit('resource ids differ from R.java:\n  ' + '\n  '.join(bad))
PY
rm "$APP_R"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.braronex.karpigames
PROPS
