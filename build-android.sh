#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes on the classpath, res/ kept) and runs
# Debian's aapt over the app's and the libraries' resources: it makes R for the app and each library
# package, and the resource apk that Robolectric loads; then makes the stand-in servers' certificate.
# Called by Maven in generate-sources.
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")" && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=(-S "$root/src/main/res")
pkgs=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" "${assets[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# The stand-in servers' certificate for this machine, and a trust store holding it.
if [ ! -f "$target/standin-trust.p12" ]; then
    keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin
    keytool -exportcert -alias standin -keystore "$target/standin.p12" -storepass standin -file "$target/standin.cer"
    keytool -importcert -noprompt -alias standin -file "$target/standin.cer" \
        -keystore "$target/standin-trust.p12" -storetype PKCS12 -storepass standin
fi
