/*
 * A per-file stub reports, for each index descriptor, the set of keys it contributes.
 */
package com.jetbrains.fuzzix

interface FileStub {
  fun keys(): Map<FileStubIndexDescriptor, Set<IndexKey>>
}
