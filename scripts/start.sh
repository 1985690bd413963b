#!/usr/bin/env bash
# Starts the app: the backend stand-in, then MainActivity under Robolectric with the device
# stand-ins. Prints the screen's texts and writes target/screen.png. Optional: an entry name
# (briefing, add, tools, journal, report, checkin, missions) handed to MainActivity.
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false -Dentry="${1:-}" 2>&1 | grep -v '^\[Robolectric\] WARN'
