#!/usr/bin/env bash
# Starts the plug-in in the stand-in proxy: builds what is missing, lays out run/ (plugins/ with
# the plug-in jar and the SkinsRestorer stand-in, servers.txt), starts the web stand-in and the
# backends, and runs the proxy in the foreground; what it started ends with it.
# Options: --no-skinsrestorer (start without SkinsRestorer), --no-web (without the web stand-in).
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
root=$(dirname "$stubs")
run="$root/run"
skins=1 web=1
for option in "$@"; do
    case $option in
        --no-skinsrestorer) skins=0 ;;
        --no-web) web=0 ;;
        *) echo "Unknown option: $option (use --no-skinsrestorer, --no-web)" >&2; exit 2 ;;
    esac
done

proxy_jar="$stubs/proxy/target/standin-proxy-1.0.0-all.jar"
skins_jar="$stubs/skinsrestorer/target/standin-skinsrestorer-1.0.0.jar"
[ -f "$proxy_jar" ] && [ -f "$skins_jar" ] || mvn -B -q -f "$stubs/pom.xml" install
ls "$root"/target/SrL-FastLogin-*.jar >/dev/null 2>&1 || mvn -B -q -f "$root/pom.xml" package -DskipTests

mkdir -p "$run/plugins"
rm -f "$run"/plugins/*.jar
cp "$root"/target/SrL-FastLogin-*.jar "$run/plugins/"
[ "$skins" = 1 ] && cp "$skins_jar" "$run/plugins/"
cp "$stubs/servers.txt" "$run/servers.txt"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java -cp "$proxy_jar" standin.Backend $(awk '!/^#/ && NF { sub(/.*:/, "", $2); print $2 }' "$stubs/servers.txt") &
pids+=($!)
if [ "$web" = 1 ]; then
    java -cp "$proxy_jar" standin.WebApi "$stubs/web" &
    pids+=($!)
    for _ in $(seq 100); do
        (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
        sleep 0.2
    done
fi
trust=()
[ -f "$stubs/web/truststore.p12" ] && trust=(-Djavax.net.ssl.trustStore="$stubs/web/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit)
java -Djdk.net.hosts.file="$stubs/hosts" "${trust[@]}" -jar "$proxy_jar" "$run"
