/*
 * Shows a small green progress spinner while the catalogue model's refreshing flag is true, and a
 * tinted refresh icon otherwise; the flag is read each time this composes.
 */
package com.mimevo.app.ui.catalogue

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RefreshIcon(model: CatalogueViewModel) {
    if (model.refreshing) {
        // Spinner is fixed at 20dp with a thin 2dp stroke.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = MimevoGreen,
            strokeWidth = 2.dp
        )
    } else {
        // Idle state.
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "Refresh products",
            tint = MimevoLightGreen
        )
    }
}
