#!/usr/bin/env bash
# Compila le risorse con l'aapt di Debian (e le classi R delle librerie), poi mette in
# target/classes le classi delle AAR. Lo chiama Maven in generate-sources.
set -euo pipefail
base=$1; t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$fw" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
rm -rf "$t/aarx" "$t/generated-sources/r"; mkdir -p "$t/aarx" "$t/generated-sources/r" "$t/classes"
res=(); pkgs=()
for a in $(find "$t/aar" -name '*.aar' | sort); do
  d=$t/aarx/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt 1 non conosce android:lStar né la forma breve <id name="x"/>.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  -S "$base/src/main/res" "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" --output-text-symbols "$t" -F "$t/resources.ap_"
# L'R dell'app è quello scritto a mano: deve dire gli stessi numeri della tabella.
rm "$t/generated-sources/r/it/zaltalia/app/R.java"
awk '/static final class/ { tipo = $5 } /public static int/ { sub(/;/, "", $6); printf "int %s %s 0x%08x\n", tipo, $4, $6 }' \
  "$base/src/main/java/it/zaltalia/app/R.java" | while read -r riga; do
  grep -qxF "$riga" "$t/R.txt" || { echo "R.java e la tabella non si accordano: $riga"; exit 1; }
done
core=$t/generated-sources/r/androidx/core/R.java
sed -i 's/^\( *public static int ColorStateListItem_\)lStar=\(.*\);/&\n\1android_lStar=\2;/' "$core"
