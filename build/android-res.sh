#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin
# copied the AARs to target/aar/main (compile+runtime) and target/aar/test (all).
#  1. unpacks every AAR, puts its classes.jar (+ libs/*.jar) into target/classes
#     (test-only AARs into target/test-classes), so javac and surefire see them;
#  2. runs Debian's aapt 1 over src/main/res + every AAR's res/ and writes
#     R.java for the app and each library package with an R.txt, plus
#     target/aapt/resources.ap_ for Robolectric's binary resources mode.
# usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd)
OUT=$(mkdir -p "$2" && cd "$2" && pwd)
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$OUT/aar-x
GEN=$OUT/generated-sources/aapt
AP=$OUT/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW not found: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$X" "$GEN" "$AP"
mkdir -p "$X" "$GEN" "$AP/assets" "$OUT/classes" "$OUT/test-classes"

# extract <zip> <dir>: unzip is ~10x faster than jar (one JVM per call)
extract() {
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# unpack <aar> <classes-dir>
unpack() {
  local aar=$1 dest=$2 d
  d=$X/$(basename "$aar" .aar)
  mkdir -p "$d"
  extract "$aar" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && extract "$j" "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF"
  return 0
}

S_ARGS=()
PKGS=()
shopt -s nullglob
for aar in "$OUT"/aar/main/*.aar; do
  unpack "$aar" "$OUT/classes"
  d=$X/$(basename "$aar" .aar)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f -print -quit)" ]; then
    # aapt 1 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    S_ARGS+=(-S "$d/res")
  fi
  # androidx.cardview.R is the first commit's own (src/main/java): not generated
  if [ -s "$d/R.txt" ] && [[ "$(basename "$aar")" != cardview-* ]]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$OUT/aar/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$OUT/test-classes"
done

# stub "android" package holding android:attr/lStar (API 31) at its real id
"$AAPT" package -f -x -M "$BASE/build/android-stub/AndroidManifest.xml" \
  -S "$BASE/build/android-stub/res" -F "$AP/android-stub.apk"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
ASSETS=()
[ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
# stub first: the first package loaded fixes the attr type's entry count;
# aapt then warns "entry index(1607) is beyond type entryCount(1543)": harmless.
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S_ARGS[@]}" "${ASSETS[@]}" \
  -I "$AP/android-stub.apk" -I "$FW" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$AP/resources.ap_" 2> >(grep -v 'ResourceType W' >&2)
cp "$BASE/src/main/AndroidManifest.xml" "$AP/AndroidManifest.xml"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$AP/assets/"
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, ${#S_ARGS[@]} res args, $AP/resources.ap_"
