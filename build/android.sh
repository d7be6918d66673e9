#!/usr/bin/env bash
# Passo Android da build (chamado pelo Maven em generate-sources):
# desempacota as AARs para o class path, liga os recursos com o aapt do Debian
# (R da app e das bibliotecas, target/resources.ap_) e compila a biblioteca
# nativa de stubs/ com o gcc.
# Uso: android.sh <target> <java.home> <framework-res.apk>
set -euo pipefail
alvo=$1; java_home=$2; framework=$3
raiz=$(cd "$(dirname "$0")/.." && pwd)
x=$alvo/aar/x
rm -rf "$x" "$alvo/generated-sources/r"
mkdir -p "$x" "$alvo/classes" "$alvo/test-classes" "$alvo/generated-sources/r" "$alvo/native"

res=(); pacotes=()
for aar in "$alvo"/aar/teste/*.aar; do
  nome=$(basename "$aar" .aar)
  destino=$alvo/test-classes
  [ -f "$alvo/aar/app/$nome.aar" ] && destino=$alvo/classes
  d=$x/$nome
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$destino" -x 'META-INF/*'
  done
  [ "$destino" = "$alvo/classes" ] || continue
  if [ -d "$d/res" ]; then
    # O aapt v1 não aceita a forma curta <id name="x"/> do aapt2.
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar (API 31) falta ao framework-res do Debian (API 29): um pacote mínimo declara-o.
l=$alvo/aar/lstar
mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$l/AndroidManifest.xml"
cat > "$l/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x0101064e"/>
</resources>
XML
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -F "$l/lstar.apk" 2>/dev/null

rm -f "$alvo/resources.ap_"
# O aapt v1 (API 29) não conhece os tipos de serviço em primeiro plano da API 30+: a cópia que
# recebe fica sem eles (o Robolectric lê o manifesto original).
sed -E 's/ android:foregroundServiceType="[^"]*"//' "$raiz/src/main/AndroidManifest.xml" > "$alvo/aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$alvo/aar/AndroidManifest.xml" -S "$raiz/src/main/res" "${res[@]}" \
  -I "$framework" -I "$l/lstar.apk" \
  --extra-packages "$extra" \
  -J "$alvo/generated-sources/r" -F "$alvo/resources.ap_" 2>&1 | grep -v 'entry count inconsistent\|beyond type entryCount' || true
[ -f "$alvo/resources.ap_" ]

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  "$raiz/stubs/vodozemac_jni.c" -lolm -o "$alvo/native/libvodozemac_jni.so"
