#!/usr/bin/env bash
# Starts the program: the stand-in backend and WiFi reader (stubs/server), then the launcher
# FenvavelAndroid under Robolectric, signed in as FENVAVEL_USER, printing what its screen shows.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
	-Dfenvavel.auth.email="${FENVAVEL_USER:-level3@example.com}" test
