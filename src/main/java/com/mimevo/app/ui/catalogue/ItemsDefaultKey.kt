package com.mimevo.app.ui.catalogue

// Default per-item lambda for grid items: yields no value.
val ItemsDefaultKey: (Any?) -> Any? = { null }
