#!/usr/bin/env bash
# Android steps that Maven has no plugin for here (see ../shared/BUILD-NOTES.md): unpacks the AARs
# that maven-dependency-plugin copied into target/aar, puts their classes on the class path
# (target/classes, or target/test-classes for test-only ones) and runs Debian's aapt on the app's
# and the libraries' resources, giving R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
alvo=target
extraidos=$alvo/aar-x
rm -rf "$extraidos" "$alvo/generated-sources/r"
mkdir -p "$extraidos" "$alvo/classes" "$alvo/test-classes" "$alvo/generated-sources/r"

recursos=()
pacotes=()
for aar in "$alvo"/aar/main/*.aar "$alvo"/aar/test/*.aar; do
  nome=$(basename "$aar" .aar)
  destino=$alvo/classes
  [[ $aar == */test/* ]] && destino=$alvo/test-classes
  [[ $aar == */test/* && -d $extraidos/$nome ]] && continue
  mkdir -p "$extraidos/$nome"
  unzip -q -o "$aar" -d "$extraidos/$nome"
  for jar in "$extraidos/$nome"/classes.jar "$extraidos/$nome"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$destino"
  done
  if [[ -d $extraidos/$nome/res && -s $extraidos/$nome/R.txt && $destino == "$alvo/classes" ]]; then
    # aapt 1 and API 29 read neither <id name=".."/> nor android:lStar (API 31).
    find "$extraidos/$nome/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>||g' {} +
    recursos+=(-S "$extraidos/$nome/res")
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$extraidos/$nome/AndroidManifest.xml" | head -n 1)")
  fi
done

extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extras" \
  -J "$alvo/generated-sources/r" -F "$alvo/resources.ap_"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, dropped above with the attr.
find "$alvo/generated-sources/r" -name R.java -exec sed -i \
  's|^\(\s*\)public static final int ColorStateListItem_lStar=\([0-9]*\);|&\n\1public static final int ColorStateListItem_android_lStar=\2;|' {} +
