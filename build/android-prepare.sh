#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs Maven resolved (target/aar-*.txt, written by
# maven-dependency-plugin) onto the class paths, links the app's and the libraries' resources with Debian's
# aapt into R.java and target/resources.ap_, tells Robolectric where they are, and makes the certificate,
# trust store and hosts file that point the app's fixed https hosts at the local stand-in server.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/standin"

unpack() { # $1: list file, $2: classes dir
  { tr ':' '\n' < "$1"; echo; } | while read -r aar; do
    [ -n "$aar" ] || continue
    d="$T/aar/$(basename "$aar" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$aar" -d "$d"
      # aapt 10 rejects three forms that aapt2 accepts in library resources.
      if [ -d "$d/res" ]; then
        find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
          -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
          -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
        find "$d/res" -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
      fi
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    echo "$d"
  done
}
unpack "$T/aar-main.txt" "$T/classes" > "$T/aar-main.dirs"
# Test-scope AARs that the main scope lacks go to the test classes only.
tr ':' '\n' < "$T/aar-test.txt" | grep -vxF -f <(tr ':' '\n' < "$T/aar-main.txt") | paste -sd: > "$T/aar-testonly.txt" || true
unpack "$T/aar-testonly.txt" "$T/test-classes" > "$T/aar-test.dirs"

# One aapt run for the app and every library package, so R ids match the packaged resources.
res=(-S src/main/res)
pkgs=()
while read -r d; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done < "$T/aar-main.dirs"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=uk.ac.mitedor.timetables2
EOF

# The stand-in server's certificate for the app's hosts, and the hosts file mapping them to this machine.
hosts=(services.liv.ac.uk services.example alerts.example maps.googleapis.com localhost)
if [ ! -f "$T/standin/truststore.jks" ]; then
  san=$(printf 'dns:%s,' "${hosts[@]}")ip:127.0.0.1
  keytool -genkeypair -keystore "$T/standin/keystore.jks" -storepass standin -keypass standin -alias standin \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin -ext "SAN=$san" -noprompt 2>/dev/null
  keytool -exportcert -keystore "$T/standin/keystore.jks" -storepass standin -alias standin -file "$T/standin/standin.cer"
  keytool -importcert -keystore "$T/standin/truststore.jks" -storepass standin -alias standin \
    -file "$T/standin/standin.cer" -noprompt
fi
printf "${STANDIN_ADDRESS:-127.0.0.1} %s\n" "${hosts[@]}" > "$T/standin/hosts"
