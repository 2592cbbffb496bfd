package com.solsarel.app.objects;

/** An app found by a cache scan; nothing scans yet. */
public class AppsListItem {
}
