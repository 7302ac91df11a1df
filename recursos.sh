#!/usr/bin/env bash
# Paso de recursos del build (lo llama pom.xml): abre los AAR que copió maven-dependency-plugin,
# pone sus clases en el class path, enlaza src/main/res con los res/ de los AAR usando aapt v1
# contra el framework-res.apk de Debian y deja la configuración que Robolectric lee.
set -euo pipefail
t=$PWD/target
recursos=(-S src/main/res)
paquetes=()
for aar in "$t"/aar/*/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    destino=$t/classes
    [[ $aar == */test/* ]] && destino=$t/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
    done
    [[ $aar == */test/* ]] && continue
    if [ -d "$d/res" ]; then
        # aapt v1 no acepta <id name="…"/> en values.
        sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values*/*.xml
        recursos+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${paquetes[*]}")" -F "$t/resources.ap_"
# Se compila el R.java del proyecto, con sus números fijados en public.xml.
rm "$t/generated-sources/r/ar/com/quameto/almazen/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIN
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_custom_package=ar.com.quameto.almazen
FIN
