#!/usr/bin/env bash
# Runs a command in a new network namespace from which no packet can leave: lo, and a veth pair
# whose both ends stay inside it, with link-local addresses: eth0 (the phone, 169.254.28.1/24) and
# veth1 (the PC stand-in, 169.254.28.2/24), so that the app finds a Wi-Fi-like interface with a
# broadcast address. The phone's packets to the PC leave from the phone's address, as between two
# machines (a local destination would otherwise be its own source, and the PC's replies return to itself).
exec unshare -n bash -c '
    ip link set lo up &&
    ip link add eth0 type veth peer name veth1 &&
    ip addr add 169.254.28.1/24 brd + dev eth0 &&
    ip addr add 169.254.28.2/24 brd + dev veth1 &&
    ip link set eth0 up && ip link set veth1 up &&
    ip route replace local 169.254.28.2 dev veth1 table local proto kernel scope host src 169.254.28.1 &&
    exec "$@"' netns "$@"
