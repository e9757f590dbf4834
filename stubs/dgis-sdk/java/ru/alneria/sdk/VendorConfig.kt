// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk); its native core cannot be had:
// the vendor's configuration handed to the SDK's context; none is set.
package ru.alneria.sdk

class VendorConfig
