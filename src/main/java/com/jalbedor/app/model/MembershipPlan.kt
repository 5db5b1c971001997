/*
 * Holds a static catalogue of three paid plans with their display text, and looks up a plan's
 * display name from its id. Prices, original prices, monthly equivalents and savings strings are
 * all literals. Changing one price means updating the related text by hand.
 */
package com.jalbedor.app.model

data class MembershipPlan(
    val id: String,
    val name: String,
    val tag: String,
    val price: Double,
    val period: String,
    val originalPrice: Double?,
    val monthlyText: String,
    val savingsText: String?,
    val summary: String,
    val features: List<String>,
    val recommended: Boolean,
) {
    companion object {
        /**
         * The plans are in order monthly, quarterly, annual, and only quarterly is recommended.
         * Original prices are the monthly price times the months: 798×3=2394 and 798×12=9576.
         * Savings follow from these: 2394−1980=414 (1980/2394≈0.83) and 9576−5980=3596 (≈0.62).
         * The monthly equivalents are 1980/3=660 and 5980/12≈498.
         */
        val all = listOf(
            MembershipPlan(
                id = "monthly", name = "月度会员", tag = "灵活尝鲜", price = 798.0, period = "/月",
                originalPrice = null, monthlyText = "¥798 / 月", savingsText = null,
                summary = "适合新店铺或短期大促投流，单月开通灵活见效",
                features = listOf(
                    "开通平台全域 Agent 自动化投放",
                    "巨量千川官方 OpenAPI 直连授权",
                    "Chrome 扩展前台协同双运行模式",
                    "全天候直播间与商品主计划无人值守巡航",
                    "千川智能分时流速控盘与防炸止损守护",
                    "官方精选投放策略库永久免费使用",
                ),
                recommended = false,
            ),
            MembershipPlan(
                id = "quarterly", name = "季度会员", tag = "热门推荐", price = 1980.0, period = "/季度",
                originalPrice = 2394.0, monthlyText = "约 ¥660 / 月",
                savingsText = "立省 ¥414 · 8.3折优惠",
                summary = "适合成长期抖店商家，深度打磨起量模型与素材转化",
                features = listOf(
                    "包含月度会员全部投放与巡航特权",
                    "素材赛马与追投组合全自动识别创建",
                    "一键起量与搜索抢首屏辅助协同调度",
                    "支持多店铺 / 多千川广告主账号并发管理",
                    "投流策略深度回测与参数自动调优",
                    "专属客户运营 1 对 1 上手技术支持",
                ),
                recommended = true,
            ),
            MembershipPlan(
                id = "annual", name = "年度会员", tag = "超值特惠", price = 5980.0, period = "/年",
                originalPrice = 9576.0, monthlyText = "约 ¥498 / 月",
                savingsText = "立省 ¥3596 · 6.2折封顶",
                summary = "头部品牌与主力直播间首选，全年不间断自动化稳投",
                features = listOf(
                    "包含季度会员全部高级特权与功能",
                    "云端官方 API 算力与执行集群极速调度",
                    "深度诊断分析 Agent 无限次运行与报告下发",
                    "支持自建私有策略与高级规则引擎编写",
                    "专家级投手 1 对 1 定制化控盘方案咨询",
                    "优先开通跨平台（快手/拼多多）扩展能力",
                ),
                recommended = false,
            ),
        )

        /**
         * Maps the three known ids to their plan names. Any other non-empty string is returned
         * unchanged, and an empty string gets a fixed placeholder.
         */
        fun label(plan: String) = when (plan) {
            "monthly" -> "月度会员"
            "quarterly" -> "季度会员"
            "annual" -> "年度会员"
            else -> plan.ifEmpty { "未开通" }
        }
    }
}
