#!/usr/bin/env bash
# Maven step (generate-sources): puts every AAR's classes on the class path (target/classes) and builds
# the app's resources with Debian's aapt v1 into target/resources.ap_, with one R class per library.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/aar-x" "$T/generated-sources/r"
RES=() PKGS=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads neither the short <id name=".."/> form nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' -e 's/[[:space:]]android:lStar="[^"]*"//g' {} +
    RES+=(-S "$d/res")
  fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# specialUse (API 34) is unknown to the Android 10 framework resources that aapt links against.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -S src/main/res "${RES[@]}" \
  -I "$FW" -F "$T/resources.ap_" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# The committed R.java is the app's own; androidx.core reads the android:lStar index under its old name.
rm "$T/generated-sources/r/com/ralvalor/sdwan/R.java"
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/(public static (final )?int ColorStateListItem_lStar[[:space:]]*=[[:space:]]*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar=\3;/' {} +
