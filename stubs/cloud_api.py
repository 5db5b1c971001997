#!/usr/bin/env python3
"""Stand-in for the app's cloud API (/api/v2): SMS sign-in, agents run against the ad platform
(Qianchuan official API), the AI model for strategy synthesis, and membership billing.
A plain stand-in that lets the app's own code run; it is NOT the real service.

Standard library only; state is held in memory. Answers are computed from what the app sends and
what the stand-in holds. The ad platform's figures come from a small deterministic data set
(plans x materials x dates x hours, Asia/Shanghai). Billing takes no payment: checkout is unpaid.
    python3 stubs/cloud_api.py --port 8787
"""
import argparse, hashlib, json, re, secrets, threading, uuid
from datetime import date, datetime, timedelta, timezone
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlparse

SHANGHAI = timezone(timedelta(hours=8))
LOCK = threading.RLock()
USERS, CODES, TOKENS, PLATFORM, ROUTES = {}, {}, {}, {}, []
PROVIDERS = {"deepseek": ("DeepSeek（替身）", "deepseek-chat"), "qwen": ("通义千问（替身）", "qwen-plus")}
TOOLS = ["qianchuan.plan.budget.update", "qianchuan.plan.roi.update", "qianchuan.plan.status.pause", "qianchuan.plan.status.resume"]
SCENE = {"live": "直播间", "product": "短视频/商品"}
GOAL = {"live": "LIVE_PROM_GOODS", "product": "VIDEO_PROM_GOODS"}
MODE = {"manual": ("纯人工", 0.8), "human_ai": ("人机协同", 1.0), "ai_autonomous": ("纯 AI", 1.25)}
PROFILE = [.2, .1, .05, .05, .05, .1, .2, .4, .6, .8, 1, 1.1, 1.2, 1, .9, .9, 1, 1.1, 1.3, 1.6, 1.8, 1.7, 1.3, .6]  # spend by hour
ZERO = (0.0, 0.0, 0, 0, 0)  # spend, revenue, impressions, clicks, conversions


class ApiError(Exception):
    """An error answer: HTTP code and {"error": msg, ...}."""
    def __init__(self, code, msg, **extra):
        super().__init__(msg)
        self.code, self.body = code, {"error": msg, **extra}


def now(): return datetime.now(timezone.utc)
def iso(t=None): return (t or now()).strftime("%Y-%m-%dT%H:%M:%SZ")
def since(t): return (now() - datetime.fromisoformat(t)).total_seconds()
def shanghai_now(): return datetime.now(SHANGHAI)
def day(n=0): return (shanghai_now() - timedelta(days=n)).strftime("%Y-%m-%d")
def clamp(v, lo, hi): return max(lo, min(hi, v))
def uid(p): return p + uuid.uuid4().hex[:12]
def num(v, d=0.0):
    try: return float(v)
    except (TypeError, ValueError): return d
def rnd(*keys):  # deterministic 0..1 from the keys
    return int.from_bytes(hashlib.blake2b("|".join(map(str, keys)).encode(), digest_size=4).digest(), "big") / 2**32
def digits(n, *keys): return str(10 ** (n - 1) + int(rnd(*keys) * 9 * 10 ** (n - 1)))


# ---------------- the ad platform's data set ----------------

@lru_cache(None)
def plans(acct):  # six plans per advertiser, live-room and short-video in turn
    return tuple({"ad_id": digits(19, acct, "plan", i), "marketing_goal": GOAL["live" if i % 2 == 0 else "product"],
                  "ad_name": f"{'直播间' if i % 2 == 0 else '短视频'}{'成交拉新爆品种草福利复购'[2 * i:2 * i + 2]}计划-{acct[-4:]}",
                  "status": "已暂停" if rnd(acct, i, "off") < .1 else "投放中",
                  "budget": 1000 * (2 + int(rnd(acct, i, "b") * 9)), "roi_goal": round(1.5 + rnd(acct, i, "r") * 2, 2)}
                 for i in range(6))


@lru_cache(None)
def materials(acct):  # 24 video materials per advertiser, 19-digit ids
    return tuple((digits(19, acct, "mat", i), f"{'口播开箱测评对比福利剧情'[i % 6 * 2:i % 6 * 2 + 2]}视频 #{i + 1}") for i in range(24))


@lru_cache(None)
def plan_of(acct, pid): return next((p for p in plans(acct) if p["ad_id"] == pid), None)
def live_hours(pid): return range(8 + int(rnd(pid, "live") * 6), 18 + int(rnd(pid, "live") * 6))  # ten broadcast hours


@lru_cache(None)
def cell(acct, pid, mid, d, h):
    """The figures of one material in one plan-hour."""
    p, r = plan_of(acct, pid), rnd(pid, mid, d, h)
    if not p or p["status"] != "投放中" or rnd(pid, mid) > .7 or r < .3 or (p["marketing_goal"] == GOAL["live"] and h not in live_hours(pid)):
        return ZERO
    spend = round(p["budget"] / 220 * PROFILE[h] * r * (.4 + rnd(pid, mid, "w")), 2)
    revenue, imp = round(spend * (.6 + 2.8 * rnd(pid, mid, d)), 2), int(spend * (30 + 60 * rnd(mid, d)))
    return spend, revenue, imp, int(imp * (.01 + .04 * rnd(mid, "ctr"))), round(revenue / 89)


def tot(cells):
    s = [sum(c) for c in zip(*cells)] or list(ZERO)
    return (round(s[0], 2), round(s[1], 2), *s[2:])


def visible(d, h): return (d, h) <= (day(), shanghai_now().hour)  # only hours that have begun are reported
def hour_total(acct, pid, d, h): return _hour_total(acct, pid, d, h) if visible(d, h) else ZERO
@lru_cache(None)
def _hour_total(acct, pid, d, h): return tot(cell(acct, pid, m, d, h) for m, _ in materials(acct))
def day_total(acct, pid, d): return tot(hour_total(acct, pid, d, h) for h in range(24))
def rec(t, **kw): return dict(kw, **dict(zip(("spend", "revenue", "impressions", "clicks", "conversions"), t)))


def creative(acct, pids, dates):  # per-material totals, largest spend first
    rows = [(m, title, tot(cell(acct, p, m, d, h) for p in pids for d in dates for h in range(24) if visible(d, h)))
            for m, title in materials(acct)]
    return sorted((r for r in rows if r[2][0] > 0), key=lambda r: -r[2][0])


# ---------------- users, notifications, events ----------------

def user_for(phone):
    key = "u" + hashlib.sha1(phone.encode()).hexdigest()[:10]
    if key not in USERS:
        u = USERS[key] = {"user": {"id": key, "phone": phone, "name": f"商家{phone[-4:]}", "role": "merchant"},
                          "agents": {}, "strategies": {}, "notes": [], "events": [], "accounts": []}
        note(u, "system", "欢迎使用火圭", "商家账号已创建，可新建 Agent 与策略。")
        note(u, "approval", "千川官方 API 未授权", "完成千川授权后，Agent 才能读取计划、素材与分析数据。")
    return USERS[key]


def note(u, kind, title, message):
    u["notes"].append({"id": uid("n_"), "type": kind, "title": title, "message": message, "createdAt": iso(), "read": False})


def event(u, a, kind, title, summary):  # kinds action/monitor/analysis; the app keeps runtime events unread
    u["events"] = u["events"][-199:] + [{"id": uid("e_"), "agentId": a["id"], "kind": kind, "severity": "info",
                                         "title": title, "summary": summary, "occurredAt": iso()}]


def authorized(u, acct): return any(x["advertiserId"] == acct for x in u["accounts"])


def account(u, b):
    acct = str(b.get("adAccountId") or "").strip()
    if not authorized(u, acct):
        raise ApiError(403 if acct else 400, f"千川账户 {acct} 未授权，请先完成千川授权" if acct else "缺少 adAccountId")
    return acct


# ---------------- strategies and their synthesis (stand-in for the AI model) ----------------

UP, DOWN = "放量 起量 冲 抢 扩量 拉升 增长 爆 加速 拿量".split(), "稳 控 保 止损 回本 保守 降本 守 ROI".split()


def rules(p, roi, allow):
    tol = p["roiTolerance"]
    rs = [("ROI 高于目标上沿，按比例加预算", "roi", ">=", roi * (1 + tol), TOOLS[0]),
          ("ROI 低于目标下沿，下调 ROI 出价", "roi", "<", roi * (1 - tol), TOOLS[1]),
          ("ROI 跌破保本线，暂停计划", "roi", "<", roi * (1 - 2 * tol), TOOLS[2]),
          ("ROI 回到目标，恢复计划", "roi", ">=", roi, TOOLS[3]),
          (f"消耗落后，单次至少加 ¥{p['minBudgetIncrement']:.0f}", "spend_pace", "<", .8, TOOLS[0])]
    return [{"id": f"r{i + 1}", "conditionDescription": c, "metric": m, "operator": o, "threshold": round(t, 2), "action": a}
            for i, (c, m, o, t, a) in enumerate(rs) if not allow or a in allow]


def synth(b):
    """Parameters from the goal and idea: keywords lean it towards scaling or saving, the mode scales it,
    numbers after ROI / 预算 set the target, the live scene widens tolerance and quota."""
    mode, scene = b.get("mode") if b.get("mode") in MODE else "manual", b.get("scene") if b.get("scene") in SCENE else "product"
    goal, idea = str(b.get("goal") or "").strip(), str(b.get("humanIdea") or "").strip()
    prov = str(b.get("provider") or "").strip() or "deepseek"
    if not goal and not idea or prov not in PROVIDERS:
        raise ApiError(400, "请先填写投放目标或人工思路" if prov in PROVIDERS else f"模型服务 {prov} 未接入")
    model, text = str(b.get("model") or "").strip() or PROVIDERS[prov][1], f"{goal} {idea}"
    up, down = sum(text.count(w) for w in UP), sum(text.upper().count(w) for w in DOWN)
    lean, (mlabel, mf) = clamp(up - down, -3, 3), MODE[mode]
    m = re.search(r"ROI\s*[:：]?\s*(\d+(?:\.\d+)?)", text, re.I)
    roi = clamp(float(m.group(1)), .5, 20) if m else 2.0
    bm = re.search(r"(?:预算|日耗|消耗)\D{0,4}(\d+(?:\.\d+)?)\s*(万)?", text)
    budget = float(bm.group(1)) * (10000 if bm.group(2) else 1) if bm else 0
    p = {"budgetIncrementRatio": round(clamp((.15 + .04 * lean) * mf, .05, .5), 3),
         "minBudgetIncrement": float(round(clamp(budget * .05 if budget else 300 + 100 * lean + 2 * len(idea), 50, 5000), -1)),
         "roiTolerance": round(clamp(.12 - .025 * lean + (.03 if scene == "live" else 0), .03, .3), 3),
         "chaseBudgetQuota": float(clamp(round((4 + lean + (2 if scene == "live" else 0)) * mf), 1, 12))}
    if m:
        p["targetRoi"] = roi
    why = (f"{model} 读取目标「{goal[:24] or '未填'}」与思路（{len(idea)} 字）：放量词 {up} 个、控本词 {down} 个，判为"
           f"{'偏放量' if lean > 0 else '偏稳健' if lean < 0 else '均衡'}；{mlabel}系数 {mf}，{SCENE[scene]}场景。"
           f"加预算 {p['budgetIncrementRatio']:.1%}、单次至少 ¥{p['minBudgetIncrement']:.0f}、ROI 容差 "
           f"{p['roiTolerance']:.1%}（目标 {roi:g}）、追投配额 {p['chaseBudgetQuota']:.0f}。")
    allow = [t for t in b.get("toolAllowlist") or [] if isinstance(t, str)]
    ir = {"name": f"ai_{scene}_{mode}", "version": "1", "description": why, "rules": rules(p, roi, allow), "parameters": p,
          "meta": {"generatedBy": "stub-synth", "provider": prov, "model": model, "at": iso()}}
    return {"templateId": ir["name"], "parameterValues": p, "rationale": {"summary": why} if mode == "human_ai" else why,
            "parseError": "目标同时要求放量与控本，已取折中值" if up and down else "", "strategyIR": ir}


STRATEGY_KEYS = ["name", "description", "mode", "scene", "executionMode", "platform", "goal", "humanIdea", "modelProvider", "modelName",
          "toolAllowlist", "parameterValues", "strategyIR", "aiParameterDraft", "checkIntervalMinutes", "maxConsecutiveFailures"]


def save_strategy(s, b):
    pv = b.get("parameterValues", {})
    if not str(b.get("name", s.get("name")) or "").strip() or b.get("mode", "manual") not in MODE or \
            not isinstance(pv, dict) or not all(isinstance(v, (int, float)) for v in pv.values()):
        raise ApiError(400, "策略无效：需要名称、已知模式与数值参数")
    s.update({k: b[k] for k in STRATEGY_KEYS if k in b}, updatedAt=iso())
    s["operationMode"] = b.get("operationMode") or b.get("businessMode") or s.get("operationMode") or "multi_product_multi_link"
    ir = s.get("strategyIR") if isinstance(s.get("strategyIR"), dict) else {}
    if not ir.get("rules") or (ir.get("meta") or {}).get("generatedBy") == "parameterValues":  # derive the IR from the values
        p = {"budgetIncrementRatio": .2, "minBudgetIncrement": 500.0, "roiTolerance": .1, "chaseBudgetQuota": 5.0, **s["parameterValues"]}
        s["strategyIR"] = {"name": s["name"], "version": str(s["version"]), "description": s.get("description", ""), "parameters": p,
                           "rules": rules(p, p.get("targetRoi", 2.0), s.get("toolAllowlist")), "meta": {"generatedBy": "parameterValues"}}
    return s


def new_strategy(owner, b, **kw):
    return save_strategy({"id": uid("s_"), "source": "merchant", "status": "published", "version": 1, "ownerId": owner["id"],
                          "ownerName": owner["name"], "platform": "douyin", "mode": "manual", "scene": "product",
                          "executionMode": "official_api", "toolAllowlist": TOOLS, "parameterValues": {}, "createdAt": iso(), **kw}, b)


def view_strategy(s):
    return dict(s, usageCount=sum(a.get("strategyId") == s["id"] for u in USERS.values() for a in u["agents"].values()))


def seed():  # published platform strategies, drafted by the synthesis stand-in from their goals
    for name, scene, mode, goal, idea in [
            ("直播间 ROI 守护", "live", "human_ai", "直播间稳住 ROI 2.4，控本止损", "开播前两小时保守加预算，跌破保本线先停"),
            ("短视频稳步放量", "product", "manual", "短视频商品卡日耗 8000 稳步放量", "ROI 达标后逐步加量，夜间不加"),
            ("AI 全自动起量", "live", "ai_autonomous", "新品直播间快速起量拿量", "冲量阶段允许 ROI 1.6，爆品素材追投")]:
        out = synth({"mode": mode, "scene": scene, "goal": goal, "humanIdea": idea})
        s = new_strategy({"id": "platform", "name": "火圭官方"}, {
            "name": name, "mode": mode, "scene": scene, "goal": goal, "humanIdea": idea, "description": out["strategyIR"]["description"],
            "parameterValues": out["parameterValues"], "strategyIR": out["strategyIR"]}, source="platform", version=3)
        PLATFORM[s["id"]] = s


# ---------------- agents ----------------

AGENT_KEYS = ["name", "platform", "scene", "executionMode", "strategyId", "strategyVersion", "browserInstanceId", "shopId", "storeId",
          "adAccountId", "targetId", "budgetLimit", "targetRoi", "breakEvenRoi", "goal", "strategyParameters"]
LOOP = ["OBSERVE", "ANALYZE", "DECIDE", "GUARD", "EXECUTE", "VERIFY_IMMEDIATE"]
RUNNING = ("running", "observing", "inspecting", "needs_approval")
ACTIONS = {  # path -> (new status, loop stage, event kind, message); None keeps the status
    "lease": ("running", "OBSERVE", "action", "Agent 已交由云端 API Runtime 运行"),
    "pause": ("paused", "PAUSED_USER", "action", "Agent 已暂停"),
    "stop": ("stopped", "STOPPED", "action", "Agent 已停止"),
    "observe": ("observing", "OBSERVE", "monitor", "Agent 已进入观察状态"),
    "inspect": ("inspecting", "ANALYZE", "analysis", "Agent 已进入监察状态"),
    "chase-quota/reset": (None, None, "action", "策略追投配额与熔断状态已重置")}


def apply_agent(a, b):
    if any(k in b and (isinstance(b[k], bool) or num(b[k], -1) < 0) for k in ("budgetLimit", "targetRoi", "breakEvenRoi")):
        raise ApiError(400, "预算与 ROI 须为非负数")
    a.update({k: b[k] for k in AGENT_KEYS if k in b}, updatedAt=iso())
    if not str(a["name"]).strip():
        raise ApiError(400, "请填写 Agent 名称")
    a["adAccountId"] = a.get("adAccountId") or a.get("storeId", "")  # Chrome mode sends storeId / tiktokAccountId
    a["targetId"] = b.get("targetId") or b.get("tiktokAccountId") or a.get("targetId", "")
    a["operationMode"] = b.get("operationMode") or b.get("businessMode") or a.get("operationMode") or "multi_product_multi_link"


def combos(a):
    sp = a.get("strategyParameters")
    return ((sp.get("chase") or {}).get("chaseCombinationStates") or {}) if isinstance(sp, dict) else {}


def control_state(a, acct, pid, live):
    n, run = shanghai_now(), a["status"] in RUNNING
    stage = ["preselect", "initial", "reselect", "observe"][min(3, int(since(a["leasedAt"]) // 7200)) if a.get("leasedAt") else 0]
    atomic = {pid: {"kind": "main", "planId": pid, "state": a["status"], "platformStatus": plan_of(acct, pid)["status"]}}
    for key, st in combos(a).items():  # the race stage advances every two hours of running
        atomic[f"{pid}:{key}"] = {"kind": "chase", "planId": f"{pid}:{key}", "state": st.get("status", "active"),
                                  "platformStatus": "投放中" if run else "未启动", "raceStage": stage}
    prev = n - timedelta(hours=1)
    last = hour_total(acct, pid, prev.strftime("%Y-%m-%d"), prev.hour)
    hourly = [dict(businessDate=d, hour=h, spend=t[0], revenue=t[1])
              for d in (day(1), day()) for h in range(24) if visible(d, h) for t in [hour_total(acct, pid, d, h)]]
    monday, weeks = n.date() - timedelta(days=n.weekday()), []
    for w in range(3, -1, -1):  # this week and the three before, Monday first
        ds = [str(monday - timedelta(weeks=w, days=-i)) for i in range(7)]
        weeks.append({"weekIndex": 3 - w, "label": "本周" if w == 0 else f"{w} 周前", "days": [
            {"date": d, "hasSpend": t[0] > 0, "spend": t[0], "revenue": t[1]} for d in ds for t in [day_total(acct, pid, d)]]})
    return {"liveBroadcastState": "LIVING" if live else "OFFLINE", "atomicPlans": atomic,
            "timeline": {"hour": {"overall": {"hasSpend": last[0] > 0, "spend": last[0], "revenue": last[1], "hour": prev.hour}},
                         "materialHourlySpend": hourly, "weeklyTrend": {"weeks": weeks}}}


def view_agent(u, a):
    v, acct, pid, n = dict(a), a["adAccountId"], a["targetId"], shanghai_now()
    v.pop("leasedAt")
    v.update(lastObservedAt=iso(), lastDataSource="official_api", runtimeHost="stub-runtime")
    if a["status"] in RUNNING and a["leasedAt"]:  # one control cycle every five minutes while running
        t0, cycles = datetime.fromisoformat(a["leasedAt"]), int(since(a["leasedAt"]) // 300) + 1
        v.update(cycleCount=a["cycleCount"] + cycles, lastCycleAt=iso(t0 + timedelta(minutes=5 * cycles - 5)),
                 nextCycleAt=iso(t0 + timedelta(minutes=5 * cycles)))
    if not (authorized(u, acct) and plan_of(acct, pid)):
        v["lastDecision"] = "千川账户未授权或计划不存在，无法读取数据" if pid else "未绑定投放计划"
        return v
    t, live = day_total(acct, pid, day()), a["scene"] == "live" and n.hour in live_hours(pid)
    roi, target, be = (t[1] / t[0] if t[0] else 0), num(a.get("targetRoi")), num(a.get("breakEvenRoi"))
    v.update(budgetSpent=t[0], revenue=t[1], actualRoi=round(roi, 2) if t[0] else None, controlState=control_state(a, acct, pid, live))
    if a["status"] == "running":
        v["loopStage"] = "STANDBY_LIVE_OFF" if a["scene"] == "live" and not live else LOOP[n.minute // 10 % 6]
        v["lastDecision"], v["lastAction"] = (("ROI 跌破保本线，暂停计划", TOOLS[2]) if t[0] and roi < be else
                                              ("ROI 高于目标，按策略加预算", TOOLS[0]) if t[0] and target and roi >= target else
                                              ("ROI 在目标区间内，保持观察", "observe"))
    return v


def act(u, a, path, b):
    status, stage, kind, msg = ACTIONS[path]
    key, cs = str(b.get("combinationKey") or ""), combos(a)
    if status == "running" and a["status"] == "running":
        return "Agent 已在运行"
    if status == "running" and not a["targetId"]:
        raise ApiError(409, "Agent 未绑定投放计划，无法启动")
    if status == "paused" and a["status"] not in RUNNING:
        raise ApiError(409, "Agent 当前未运行，无需暂停")
    if not status and key and key not in cs:
        raise ApiError(404, f"追投组合 {key or '（空）'} 不存在")
    if status and a["leasedAt"]:  # bank the cycles run so far
        a["cycleCount"] += int(since(a["leasedAt"]) // 300) + 1
    if status:
        a.update(status=status, loopStage=stage, leasedAt=iso() if status == "running" else None)
    else:
        for st in (cs[key],) if key else cs.values():
            st.update(eliminatedCount=0, succeededCount=0, effectiveLimit=st.get("baseLimit", 3), status="active")
        msg += f"（{key or '全部组合'}）"
    a["updatedAt"] = iso()
    a["controlActionRecords"].append({"id": uid("c_"), "recordedAt": iso(), "toolName": f"agent.{path}", "kind": "agent",
                                      "planId": a["targetId"], "reason": msg, "lifecycleStatus": "executed"})
    del a["controlActionRecords"][:-20]
    event(u, a, kind, f"{a['name']} · {msg}", f"状态 {a['status']}，阶段 {a['loopStage']}")
    return msg


def diagnosis(u, a):  # the last three days of the agent's plan against its target and break-even ROI
    acct, pid = a["adAccountId"], a["targetId"]
    ok = authorized(u, acct) and plan_of(acct, pid)
    days = [(day(i), day_total(acct, pid, day(i)) if ok else ZERO) for i in (2, 1, 0)]
    spend, rev = sum(t[0] for _, t in days), sum(t[1] for _, t in days)
    roi, target, be = (rev / spend if spend else 0), num(a.get("targetRoi"), 2), num(a.get("breakEvenRoi"), 1)
    decision = "observe" if not spend else "pause" if roi < be else "increase_budget" if roi >= target else "hold"
    return {"version": "stub-diag-1", "conclusion": f"近 3 日消耗 ¥{spend:.0f}，ROI {roi:.2f}（目标 {target:g}）", "decision": decision,
            "reason": {"observe": "没有可诊断的投放数据", "pause": "ROI 低于保本线", "increase_budget": "ROI 达标，可放量",
                       "hold": "ROI 在目标与保本之间"}[decision], "missingData": [] if ok else ["千川授权或主计划"],
            "risks": [f"ROI {roi:.2f} 低于保本 {be:g}"] if spend and roi < be else [], "confidence": round(clamp(spend / 3000, .2, .95), 2),
            "evidence": [f"{d} 消耗 ¥{t[0]:.0f} 成交 ¥{t[1]:.0f}" for d, t in days], "recommendedPrompt": f"按 {decision} 调整计划 {pid}"}


# ---------------- routes: fn(handler, user, body, *path groups) ----------------

def route(method, pattern, auth=True):
    return lambda f: ROUTES.append((method, re.compile(f"^{pattern}$"), auth, f)) or f


def agent_of(u, aid):
    if aid not in u["agents"]:
        raise ApiError(404, f"Agent {aid} 不存在")
    return u["agents"][aid]


def base(h): return f"http://{h.headers.get('Host', '127.0.0.1')}"


@route("POST", "/api/v2/auth/sms/request", auth=False)
def sms_request(h, u, b):
    phone = str(b.get("phone") or "").strip()
    if not re.fullmatch(r"1\d{10}", phone):
        raise ApiError(400, "手机号格式不正确")
    old = CODES.get(phone)
    if not old or since(old[1]) > 60:  # within a minute the same code is sent again
        CODES[phone] = old = (f"{secrets.randbelow(10 ** 6):06d}", iso())
    print(f"    SMS code for {phone}: {old[0]}", flush=True)
    return {"message": f"验证码已发送至 {phone[:3]}****{phone[-4:]}，5 分钟内有效", "developmentCode": old[0]}


@route("POST", "/api/v2/auth/sms/verify", auth=False)
def sms_verify(h, u, b):
    phone = str(b.get("phone") or "").strip()
    sent = CODES.get(phone)
    if not sent or since(sent[1]) > 300 or str(b.get("code") or "").strip() != sent[0]:
        raise ApiError(400, "验证码已过期，请重新获取" if not sent or since(sent[1]) > 300 else "验证码错误")
    del CODES[phone]
    u, token, exp = user_for(phone), secrets.token_hex(24), now() + timedelta(days=7)
    TOKENS[token] = (u["user"]["id"], exp)
    return {"token": token, "user": u["user"], "expiresAt": iso(exp)}


route("GET", "/api/v2/me")(lambda h, u, b: {"user": u["user"]})


@route("GET", "/api/v2/agents")
def agents(h, u, b): return [view_agent(u, a) for a in sorted(u["agents"].values(), key=lambda a: a["createdAt"], reverse=True)]


@route("POST", "/api/v2/agents()")
@route("PUT", "/api/v2/agents/([^/]+)")
def agent_save(h, u, b, aid):
    a = agent_of(u, aid) if aid else {"id": uid("ag_"), "createdAt": iso(), "status": "draft", "loopStage": "SLEEP", "cycleCount": 0,
                                      "leasedAt": None, "controlActionRecords": [], "name": "", "scene": "product",
                                      "executionMode": "official_api", "platform": "douyin"}
    apply_agent(a, b)
    u["agents"][a["id"]] = a
    event(u, a, "action", f"{a['name']} · {'配置已更新' if aid else '已创建'}", f"计划 {a['targetId'] or '未绑定'}，日预算 "
          f"¥{num(a.get('budgetLimit')):g}，目标 ROI {num(a.get('targetRoi')):g}")
    return view_agent(u, a)


@route("POST", "/api/v2/agents/([^/]+)/diagnose")
def agent_diagnose(h, u, b, aid):
    a = agent_of(u, aid)
    d = diagnosis(u, a)
    event(u, a, "analysis", f"{a['name']} · 诊断完成", d["conclusion"])
    return d


@route("POST", "/api/v2/agents/([^/]+)/(" + "|".join(map(re.escape, ACTIONS)) + ")")
def agent_action(h, u, b, aid, path):
    a = agent_of(u, aid)
    msg = act(u, a, path, b)
    return {"ok": True, "status": a["status"], "loopStage": a["loopStage"], "severity": "info", "message": msg}


route("GET", "/api/v2/cloud-agent/runtime")(lambda h, u, b: {"recentEvents": u["events"][::-1][:50]})
route("GET", "/api/v2/notifications")(lambda h, u, b: u["notes"][::-1])


@route("POST", "/api/v2/notifications/read")
def notifications_read(h, u, b):  # {ids}
    hit = [x for x in u["notes"] if x["id"] in set(map(str, b.get("ids") or []))]
    for x in hit:
        x["read"] = True
    return {"ok": True, "updated": len(hit)}


@route("GET", "/api/v2/strategies")
def strategies(h, u, b): return [view_strategy(s) for s in [*list(u["strategies"].values())[::-1], *PLATFORM.values()]]


@route("POST", "/api/v2/strategies()")
@route("PUT", "/api/v2/strategies/([^/]+)")
@route("POST", "/api/v2/strategies/([^/]+)/(copy)")
def strategy_save(h, u, b, sid, copy=None):  # create, update (own only: version + 1) or copy (own or platform)
    src = u["strategies"].get(sid) or (copy and PLATFORM.get(sid))
    if sid and not src:
        raise ApiError(403 if sid in PLATFORM else 404, "官方策略不可修改，请先复制" if sid in PLATFORM else f"策略 {sid} 不存在")
    if copy:
        b = dict(json.loads(json.dumps({k: src[k] for k in STRATEGY_KEYS if k in src})), operationMode=src["operationMode"],
                 name=str(b.get("name") or "").strip() or f"{src['name']} 副本")
    elif src:
        src["version"] += 1
    s = save_strategy(src, b) if src and not copy else new_strategy(u["user"], {"name": "", **b})
    u["strategies"][s["id"]] = s
    return view_strategy(s)


route("POST", "/api/v2/strategies/synthesize-parameters")(lambda h, u, b: synth(b))


@route("GET", "/api/v2/qianchuan/official-api")
def official(h, u, b):
    return {"appId": "stub-qianchuan-app", "callbackUrl": base(h) + "/api/v2/qianchuan/official-api/callback",
            "authorizationUrl": authorize_url(h, u, b)["authorizationUrl"], "status": "authorized" if u["accounts"] else "not_authorized",
            "authorizedAccounts": len(u["accounts"]), "accounts": u["accounts"]}


@route("GET", "/api/v2/qianchuan/official-api/authorize-url")
def authorize_url(h, u, b):
    cb = quote(base(h) + "/api/v2/qianchuan/official-api/callback", safe="")
    return {"authorizationUrl": f"{base(h)}/oauth/qianchuan/authorize?app_id=stub-qianchuan-app&state={u['user']['id']}&redirect_uri={cb}"}


@route("GET", "/oauth/qianchuan/authorize", auth=False)
def oauth_page(h, u, b):  # the page the authorization URL opens: the platform grants a code for the callback
    q, code = parse_qs(urlparse(h.path).query), secrets.token_hex(8)
    print(f"    Qianchuan auth code: {code}", flush=True)
    return {"auth_code": code, "redirect": f"{q.get('redirect_uri', [''])[0]}?auth_code={code}&state={q.get('state', [''])[0]}"}


@route("POST", "/api/v2/qianchuan/official-api/callback")
def callback(h, u, b):
    raw = str(b.get("raw") or "").strip()
    m = re.search(r"auth_code=([\w-]+)", raw) or re.fullmatch(r"([\w-]{6,})", raw)
    if not m:
        raise ApiError(400, "未找到授权码 auth_code，请粘贴授权后跳转的完整地址")
    new = [digits(16, m.group(1), "adv", i) for i in range(1 + (rnd(m.group(1)) > .5))]  # the code grants one or two advertisers
    new = [x for x in dict.fromkeys(new) if not authorized(u, x)]
    u["accounts"] += [{"id": x, "advertiserId": x, "name": f"千川账户-{x[-4:]}", "shopId": digits(8, x, "shop"),
                       "status": "authorized"} for x in new]
    msg = f"千川授权成功，新增 {len(new)} 个账户，共 {len(u['accounts'])} 个"
    note(u, "system", "千川授权成功", msg)
    return {"ok": True, "message": msg}


@route("POST", "/api/v2/qianchuan/official-api/tools/execute")
def tools_execute(h, u, b):
    acct, i = account(u, b), b.get("input") or {}
    if b.get("toolName") != "monitor.main_plan_list":
        raise ApiError(400, f"不支持的工具 {b.get('toolName')}")
    rows = [p for p in plans(acct) if i.get("marketing_goal") in (None, "", p["marketing_goal"])]
    page, size = max(1, int(num(i.get("page"), 1))), int(clamp(num(i.get("page_size"), 20), 1, 100))
    return {"result": {"list": rows[(page - 1) * size:page * size], "page_info": {"page": page, "total_number": len(rows)}}}


@route("POST", "/api/v2/qianchuan/official-api/analysis/data")
def analysis(h, u, b):
    acct = account(u, b)
    try:
        start, end = (date.fromisoformat(str(b.get(k) or "")) for k in ("startDate", "endDate"))
    except ValueError:
        raise ApiError(400, "startDate / endDate 须为 yyyy-MM-dd")
    if start > end or (end - start).days > 30:
        raise ApiError(400, "日期区间无效（开始不晚于结束，最长 31 天）")
    dates = [d for d in (str(start + timedelta(days=i)) for i in range((end - start).days + 1)) if d <= day()]
    ids, goal, dim = [str(x) for x in b.get("adIds") or []], GOAL.get(b.get("scene")), b.get("dimension") or "time"
    pids = [p["ad_id"] for p in plans(acct) if (p["ad_id"] in ids if ids else goal in (None, p["marketing_goal"]))]
    if dim == "creative":
        recs = [rec(t, materialId=m, materialTitle=title) for m, title, t in creative(acct, pids, dates)]
    elif dim == "time":
        hours = [(d, hh, tot(hour_total(acct, p, d, hh) for p in pids)) for d in dates for hh in range(24)]
        recs = ([rec(t, statDate=d, hour=hh, statTime=f"{d} {hh:02d}:00:00") for d, hh, t in hours if t[0] > 0]
                if b.get("grain") == "hour" else
                [rec(t, statDate=d) for d in dates for t in [tot(x[2] for x in hours if x[0] == d)] if t[0] > 0])
    else:
        raise ApiError(400, f"不支持的维度 {dim}")
    return {"records": recs, "message": f"{start}~{end} 共 {len(recs)} 条记录，来自 {len(pids)} 个计划"}


@route("GET", "/api/v2/ai/providers")
def providers(h, u, b): return {"providers": [{"id": i, "name": n, "enabled": True, "defaultModel": m} for i, (n, m) in PROVIDERS.items()]}


@route("GET", "/api/v2/subscriptions")
def subscriptions(h, u, b): return []  # no payment is ever taken, so no subscription exists


@route("POST", "/api/v2/subscriptions/checkout")
def checkout(h, u, b):
    if b.get("plan") not in ("monthly", "quarterly", "annual"):
        raise ApiError(400, f"未知会员方案 {b.get('plan')}")
    raise ApiError(402, "支付未完成：本地替身服务不收款，会员未开通", status="unpaid", plan=b["plan"])


# ---------------- HTTP ----------------

class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        path, code = urlparse(self.path).path.rstrip("/") or "/", 200
        try:
            raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "请求体不是有效的 JSON")
            hit = next(((f, auth, rx.match(path)) for m, rx, auth, f in ROUTES if m == method and rx.match(path)), None)
            if not hit:
                raise ApiError(404, f"未找到接口 {method} {path}")
            with LOCK:
                out = hit[0](self, self.user() if hit[1] else None, body if isinstance(body, dict) else {}, *hit[2].groups())
        except ApiError as e:
            code, out = e.code, e.body
        except Exception as e:  # a fault of the stand-in itself still answers JSON
            code, out = 500, {"error": f"替身服务内部错误：{e!r}"}
        data = json.dumps(out, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print(f"{shanghai_now():%H:%M:%S} {method} {path} -> {code} {out.get('error', '') if isinstance(out, dict) else ''}", flush=True)

    def user(self):
        m = re.fullmatch(r"Bearer (\S+)", self.headers.get("Authorization", ""))
        key, exp = TOKENS.get(m.group(1), (None, None)) if m else (None, None)
        if not key or exp < now():
            raise ApiError(401, "登录已失效，请重新登录")
        return USERS[key]

    def do_GET(self): self.answer("GET")
    def do_POST(self): self.answer("POST")
    def do_PUT(self): self.answer("PUT")
    def log_message(self, *args): pass


if __name__ == "__main__":
    ap = argparse.ArgumentParser(description="Stand-in for the app's cloud API (not the real service)")
    ap.add_argument("--port", type=int, required=True)
    port = ap.parse_args().port
    seed()
    print(f"Cloud API stand-in (SMS sign-in, agents on the ad platform, AI strategy synthesis, billing: unpaid)\n"
          f"listening on http://127.0.0.1:{port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
