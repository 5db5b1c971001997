/*
 * Offers two selectable rows for the business mode. Each row counts as selected when the shared
 * operation string equals its own key, and each row's click handler writes that key back.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class OperationSection(
    private val operation: MutableState<String>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
        HgSectionTitle("经营方式", "与网页用户端提交的 businessMode 一致")
        Spacer(Modifier.height(8.dp))
        // These keys must match the strings written by the two action classes exactly. Any other
        // value leaves both rows unselected.
        HgSelectRow(
            title = "多商品多链接",
            subtitle = "默认。一个主计划覆盖多个商品",
            selected = operation.value == "multi_product_multi_link",
            onClick = remember { MultiProductLinkAction(operation) },
        )
        Spacer(Modifier.height(8.dp))
        HgSelectRow(
            title = "单商品多链接",
            subtitle = "一个主计划只服务一个商品",
            selected = operation.value == "single_product_multi_link",
            onClick = remember { SingleProductLinkAction(operation) },
        )
  }
}
