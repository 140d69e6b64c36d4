#!/usr/bin/env bash
# Starts the local Redis Clusters that the tests and the example use, on loopback, saving nothing to disk:
#   plain: three masters on ports 7001, 7002 and 7003, holding all slots between them, also listening on
#          127.0.0.2 but announcing 127.0.0.1;
#   TLS:   one node on TLS port 7011 holding all slots, serving the certificate and key of testkeys/test.p12
#          and asking clients for a certificate signed by it.
# Nodes that already answer are left running as they are. Needs Debian's redis-server and openssl.
set -euo pipefail
keys="$(cd "$(dirname "$0")/.." && pwd)/testkeys"
run="${TMPDIR:-/tmp}/redis-clusters"
mkdir -p "$run"

openssl pkcs12 -in "$keys/test.p12" -passin pass:testpass -nokeys -out "$run/test.crt"
openssl pkcs12 -in "$keys/test.p12" -passin pass:testpass -nocerts -nodes -out "$run/test.key"
tls=(--tls --cert "$run/test.crt" --key "$run/test.key" --cacert "$run/test.crt")

cli() {
	local port=$1
	shift
	if [ "$port" = 7011 ]; then
		redis-cli "${tls[@]}" -p "$port" "$@"
	else
		redis-cli -p "$port" "$@"
	fi
}

# Waits until the node on the port answers PING, or (with a second argument) until its cluster is ok.
wait_for() {
	for _ in $(seq 100); do
		if [ $# -gt 1 ]; then
			cli "$1" cluster info 2>/dev/null | grep -q cluster_state:ok && return
		else
			cli "$1" ping >/dev/null 2>&1 && return
		fi
		sleep 0.1
	done
	echo "Redis on port $1 did not get ready; see $run/$1.log" >&2
	return 1
}

start_node() {
	local port=$1
	shift
	cli "$port" ping >/dev/null 2>&1 && return
	rm -f "$run/nodes-$port.conf"
	redis-server --daemonize yes --bind 127.0.0.1 127.0.0.2 --dir "$run" --logfile "$port.log" --save "" --appendonly no \
		--cluster-enabled yes --cluster-config-file "nodes-$port.conf" --cluster-announce-ip 127.0.0.1 "$@"
	wait_for "$port"
}

for port in 7001 7002 7003; do
	start_node $port --port $port
done
start_node 7011 --port 0 --tls-port 7011 --tls-cluster yes \
	--tls-cert-file "$run/test.crt" --tls-key-file "$run/test.key" --tls-ca-cert-file "$run/test.crt"

if ! cli 7001 cluster info | grep -q cluster_state:ok; then
	redis-cli --cluster create 127.0.0.1:7001 127.0.0.1:7002 127.0.0.1:7003 --cluster-yes
fi
if ! cli 7011 cluster info | grep -q cluster_state:ok; then
	cli 7011 cluster addslotsrange 0 16383
fi
wait_for 7001 ok
wait_for 7011 ok
echo "Redis clusters ready: plain on 127.0.0.1:7001-7003, TLS on 127.0.0.1:7011"
