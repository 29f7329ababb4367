/*
 * Marker interface with no members, used as the id of an IndexedFs root.
 */
package com.jetbrains.fuzzix

interface IndexedRootId
