#!/usr/bin/env bash
# Starts the app in Robolectric (see README). Argument: nothing (the launcher), a bkpro:// link,
# an https:// EXTRA_URL, share:TEXT, or an activity's class name (e.g. GalleryActivity).
cd "$(dirname "$0")" && exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dapp.start="${1:-}"
