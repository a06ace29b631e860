#!/bin/sh
# Starts the TSC printer stand-in (TscPrinter.java) in a network namespace of its own, as root:
# a veth pair, 192.168.87.1/24 on this side and 192.168.87.2/24 the printer, TSPL on port 9100.
# Its log and the labels' PBM images go to /tmp/tsc-printer. It can run again: it first removes
# what an earlier run left.
set -e
out=/tmp/tsc-printer
[ -f $out/pid ] && kill "$(cat $out/pid)" 2>/dev/null || true
ip netns del tsc-printer 2>/dev/null || true
ip link del tsc0 2>/dev/null || true
rm -rf $out
mkdir -p $out
ip netns add tsc-printer
ip link add tsc0 type veth peer name tsc1 netns tsc-printer
ip addr add 192.168.87.1/24 dev tsc0
ip link set tsc0 up
ip -n tsc-printer addr add 192.168.87.2/24 dev tsc1
ip -n tsc-printer link set tsc1 up
ip netns exec tsc-printer java "$(dirname "$0")/TscPrinter.java" 192.168.87.2 9100 $out > $out/log 2>&1 &
echo $! > $out/pid
for i in $(seq 100); do
    grep -q listening $out/log && exit 0
    sleep 0.2
done
cat $out/log
exit 1
