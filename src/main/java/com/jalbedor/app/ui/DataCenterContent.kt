/*
 * Renders a scrollable column with a chip row above the section for the tab in the shared state.
 * Picking a chip writes that tab back, which switches the section.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore

@Composable
internal fun DataCenterContent(store: AppStore, tabState: MutableState<DataTab>) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
    ) {
        // Chips are built from every DataTab entry, so a new entry shows up here with its label.
        HgChips(
            items = DataTab.entries.map { it to it.label },
            selected = tabState.value,
            onSelect = { tabState.value = it },
        )
        Spacer(Modifier.height(16.dp))
        // Each DataTab entry has a branch here; live and product share SceneBoard and differ only
        // by scene type.
        when (tabState.value) {
            DataTab.history -> History(store)
            DataTab.live -> SceneBoard(store, SceneType.live)
            DataTab.product -> SceneBoard(store, SceneType.product)
            DataTab.analyzer -> Analyzer(store)
            DataTab.race -> Race(store)
        }
    }
}
