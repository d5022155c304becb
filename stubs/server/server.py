#!/usr/bin/env python3
"""Stand-in for the app's solver and log servers, for tests and local runs (not the real service).

Usage: python3 stubs/server/server.py [--port 8765] [--log-file PATH]

Listens on 127.0.0.1 and answers a POST on any path with JSON, dispatching on the form field
"mode": "auth" (tuning values), "text" and "fastphoto" (formula search in a problem text, the
photo read with tesseract), "solve" (step-by-step solution over chosen formulas), and anything
else as an event-log post (appended to --log-file as JSON lines). Every reply is computed from the
request and the catalogue in formulas.json next to this file. Standard library only.
"""
import argparse
import ast
import hashlib
import json
import math
import os
import re
import subprocess
import sys
import tempfile
import threading
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# The server's own tuning values, sent to the app in reply to mode "auth".
SETTINGS = {
    "fast_ocr_width": 800,
    "min_fullscreen_area_width": 900,
    "max_own_trial_attemtps": 3,
    "admob_go_to_formulas_probability": 0.0,
    "admob_go_to_variables_probability": 0.0,
    "admob_go_to_solution_probability": 0.0,
    "admob_go_to_solution_after_formulas_probability": 0.0,
    "show_purchase_dialog_each_solve_click": 10,
    "need_fast_solution_each_n_sendings": 5,
    "results_before_feedback": 7,
    "likes_before_feedback": 2,
    "trial_available": True,
    "max_pinned_formulas_to_check_solution": 1,
    "show_pro_in_purchases": False,
    "max_formulas_to_pin": 10,
}
MAX_TOP = 10
MAX_FAST = 3
SWEARS = ("damn", "shit", "fuck", "idiot", "stupid", "дурак", "блин")
ARTICLES = {"the", "a", "an"}
# Words that never count as a variable symbol after "find ..." (the article "a" only when a word follows).
NOT_SYMBOLS = {"a", "an", "the", "of", "and", "is", "in", "on", "at", "to", "by", "it", "if", "as", "or"}
# Words that end the part of a question naming the sought quantities ("find the speed | of the car").
CUT_WORDS = {"of", "to", "for", "if", "when", "that", "which", "it", "at", "in", "on", "with", "by", "after",
             "before", "from", "does", "do", "will", "would", "is", "are", "was", "were", "has", "had",
             "на", "в", "при", "если", "за", "до", "после", "чтобы", "когда", "который", "которая", "которое"}
TRIGGERS = {"find": None, "determine": None, "calculate": None, "compute": None, "what is": None,
            "what's": None, "how much": None, "how long": "t", "how far": "s", "how fast": "v",
            "how high": "h", "найти": None, "найдите": None, "определите": None, "определить": None,
            "вычислите": None, "чему равна": None, "чему равно": None, "чему равен": None,
            "hallar": None, "halla": None, "calcular": None, "calcula": None}
TRIGGER_RE = re.compile(r"(?<!\w)(" + "|".join(sorted(map(re.escape, TRIGGERS), key=len, reverse=True))
                        + r")(?!\w)([^.?!;:\n]*)", re.I)
SPANISH_WORDS = {"el", "la", "de", "que", "masa", "fuerza", "velocidad", "hallar", "calcular"}
GREEK = {"ρ": "rho", "λ": "lambda", "ν": "nu", "μ": "mu", "ω": "omega", "Δ": "Delta", "π": "pi"}
SYM = r"(?<![\w\\])(\\?[A-Za-zΑ-Ωα-ω][A-Za-z0-9]*(?:_\{?[A-Za-z0-9]+\}?)?)"
NUM = r"([-+]?\d+(?:[.,]\d+)?(?:[eE][-+]?\d+)?(?:\s*[*·×]\s*10\s*\^\s*\{?[-+−]?\d+\}?)?)"
WORD_RE = re.compile(r"[^\W_]+(?:['’][^\W_]+)*")
MATH = {name: getattr(math, name) for name in
        ("sqrt", "sin", "cos", "tan", "asin", "acos", "atan", "log", "log10", "exp")}
MATH["abs"] = abs
ALLOWED_NODES = (ast.Expression, ast.BinOp, ast.UnaryOp, ast.Name, ast.Load, ast.Constant, ast.Call,
                 ast.Add, ast.Sub, ast.Mult, ast.Div, ast.Pow, ast.USub, ast.UAdd)


def words(text):
    return [w.lower() for w in WORD_RE.findall(text)]


def stem(word):
    cyrillic = re.search("[а-яё]", word) is not None
    for _ in range(2):
        if len(word) > (3 if cyrillic else 4) and word[-1] in "aeiouyаеёиоуыэюяйь":
            word = word[:-1]
    return word


def word_match(key, word):
    s = stem(key)
    return word.startswith(s) and len(word) - len(s) <= 4


def phrase_at(key_words, text_words, i):
    return i + len(key_words) <= len(text_words) and all(
        word_match(k, text_words[i + j]) for j, k in enumerate(key_words))


def phrase_in(key_words, text_words):
    return any(phrase_at(key_words, text_words, i) for i in range(len(text_words)))


# ---------------------------------------------------------------------------------------------
# Catalogue

class Formula:
    def __init__(self, d, quantities):
        self.fid, self.tex, self.comment, self.vars = d["fid"], d["tex"], d["comment"], d["vars"]
        self.keywords = [words(k) for k in d.get("keywords", [])]
        self.trees, self.codes = {}, {}
        for sname, expr in d.get("solve", {}).items():
            if sname not in self.vars:
                raise ValueError("%s: solve entry for %s, not a variable" % (self.fid, sname))
            tree = ast.parse(expr, mode="eval")
            for node in ast.walk(tree):
                bad = not isinstance(node, ALLOWED_NODES) or (
                    isinstance(node, ast.Name) and node.id not in self.vars and node.id not in MATH) or (
                    isinstance(node, ast.Call) and not (isinstance(node.func, ast.Name) and node.func.id in MATH))
                if bad:
                    raise ValueError("%s: bad solve expression %r" % (self.fid, expr))
            self.trees[sname], self.codes[sname] = tree, compile(tree, self.fid, "eval")
        missing = [v for v in self.vars if v not in quantities]
        if missing:
            raise ValueError("%s: unknown quantities %s" % (self.fid, missing))

    def json(self):
        return {"fid": self.fid, "tex": self.tex, "comment": self.comment,
                "vardata": [{"variable": Q[v]["tex"], "vardef": Q[v]["vardef"], "sname": v,
                             "type": "const" if "value" in Q[v] else "var"} for v in self.vars]}

    def nonconst(self):
        return [v for v in self.vars if "value" not in Q[v]]


def load_catalogue(path):
    with open(path, encoding="utf-8") as f:
        cat = json.load(f)
    units = {dim: [(u[0], float(u[1]), float(u[2]) if len(u) > 2 else 0.0) for u in lst]
             for dim, lst in cat["units"].items()}
    quantities = cat["quantities"]
    for sname, q in quantities.items():
        if q["dim"] not in units:
            raise ValueError("%s: unknown dimension %s" % (sname, q["dim"]))
    formulas = [Formula(d, quantities) for d in cat["formulas"]]
    return units, cat["unit_aliases"], quantities, formulas


UNITS, UNIT_ALIASES, Q, FORMULAS = load_catalogue(os.path.join(os.path.dirname(os.path.abspath(__file__)),
                                                               "formulas.json"))
FORMULA_BY_FID = {f.fid: f for f in FORMULAS}
ALL_UNITS = sorted({u for lst in UNITS.values() for u, _, _ in lst if u} | set(UNIT_ALIASES), key=len, reverse=True)
VALUE_RE = re.compile(SYM + r"\s*=\s*" + NUM + r"(?:[ \t]*(" + "|".join(map(re.escape, ALL_UNITS)) + r")(?![^\W_]))?")
ASKED_RE = re.compile(SYM + r"\s*[=\-–—]\s*\?")


def norm_sym(s):
    s = re.sub(r"[\\{}_\s]", "", s)
    return "".join(GREEK.get(ch, ch) for ch in s)


SYMBOLS = {}  # normalized symbol -> snames; sname matches come before TeX matches
for _key in ("sname", "tex"):
    for _sname, _q in Q.items():
        _lst = SYMBOLS.setdefault(_sname if _key == "sname" else norm_sym(_q["tex"]), [])
        if _sname not in _lst:
            _lst.append(_sname)


NAMES = sorted(((words(n), s) for s, q in Q.items() for n in q["names"] + [q["vardef"]]),
               key=lambda p: -len(p[0]))


# ---------------------------------------------------------------------------------------------
# Units and numbers

def si_unit(sname):
    return UNITS[Q[sname]["dim"]][0][0]


def unit_entry(sname, unit):
    """The (unit, factor, offset) of the quantity's dimension for this spelling, or None."""
    unit = UNIT_ALIASES.get(unit, unit)
    return next((e for e in UNITS[Q[sname]["dim"]] if e[0] == unit), None)


def to_si(sname, val, unit):
    e = unit_entry(sname, unit) or (None, 1.0, 0.0)
    return val * e[1] + e[2]


def parse_number(s):
    s = s.replace(",", ".").replace("−", "-")
    m = re.match(r"([-+]?[\d.]+(?:[eE][-+]?\d+)?)(?:\s*[*·×]\s*10\s*\^\s*\{?([-+]?\d+)\}?)?$", s)
    return float(m.group(1) + ("e" + m.group(2) if m.group(2) else ""))


def fmt(x):
    """Compact number: at least 4 significant digits, no trailing zeros, TeX powers of ten."""
    if x == 0:
        return "0"
    e = math.floor(math.log10(abs(x)))
    if -3 <= e < 6:
        return "{:.{}g}".format(x, max(4, e + 1))
    mant, exp = "{:.3e}".format(x).split("e")
    mant = mant.rstrip("0").rstrip(".")
    return "%s \\cdot 10^{%d}" % (mant, int(exp))


def unit_tex(u):
    special = {"Ohm": "\\Omega", "kOhm": "\\mathrm{k}\\Omega", "°C": "{}^{\\circ}\\mathrm{C}"}
    return special.get(u) or ("\\mathrm{%s}" % u.replace("*", "\\cdot ") if u else "")


def value_tex(val, unit):
    return fmt(val) + ("\\ " + unit_tex(unit) if unit else "")


# ---------------------------------------------------------------------------------------------
# Solving

def safe_eval(formula, sname, values):
    val = eval(formula.codes[sname], {"__builtins__": {}, **MATH}, dict(values))  # nodes checked at load
    if isinstance(val, complex) or not math.isfinite(val):
        raise ValueError("no real result")
    return float(val)


def expr_tex(node, values):
    """TeX of a solve expression with the values substituted; returns (tex, precedence)."""
    def paren(t):
        return "\\left(" + t + "\\right)"

    def sub(n, min_prec):
        t, p = expr_tex(n, values)
        return paren(t) if p < min_prec else t

    if isinstance(node, ast.Expression):
        return expr_tex(node.body, values)
    if isinstance(node, (ast.Constant, ast.Name)):
        if isinstance(node, ast.Name) and node.id == "pi":
            return "\\pi", 5
        x = node.value if isinstance(node, ast.Constant) else values[node.id]
        t = fmt(x)
        return (paren(t), 5) if x < 0 else (t, 3 if "cdot" in t else 5)
    if isinstance(node, ast.UnaryOp):
        return ("-" if isinstance(node.op, ast.USub) else "+") + sub(node.operand, 3), 2
    if isinstance(node, ast.Call):
        arg = expr_tex(node.args[0], values)[0]
        name = node.func.id
        if name == "sqrt":
            return "\\sqrt{%s}" % arg, 5
        return {"log": "\\ln", "log10": "\\lg", "abs": ""}.get(name, "\\" + name) + paren(arg), 5
    op = node.op
    if isinstance(op, ast.Add):
        return sub(node.left, 0) + " + " + sub(node.right, 3 if isinstance(node.right, ast.UnaryOp) else 0), 1
    if isinstance(op, ast.Sub):
        return sub(node.left, 0) + " - " + sub(node.right, 3), 1
    if isinstance(op, ast.Mult):
        return sub(node.left, 3) + " \\cdot " + sub(node.right, 3), 3
    if isinstance(op, ast.Div):
        return "\\frac{%s}{%s}" % (expr_tex(node.left, values)[0], expr_tex(node.right, values)[0]), 4.5
    if isinstance(node.right, ast.Constant) and node.right.value == 0.5:
        return "\\sqrt{%s}" % expr_tex(node.left, values)[0], 5
    return "%s^{%s}" % (sub(node.left, 5), expr_tex(node.right, values)[0]), 4


def solve(formulas, given, sought):
    """Applies formulas with one unknown until the sought are known; returns the needed steps or None."""
    known = {s: q["value"] for s, q in Q.items() if "value" in q and s not in sought}
    known.update({s: v for s, v in given.items() if s not in sought})
    steps = []
    progress = True
    while progress and not all(s in known for s in sought):
        progress = False
        for f in formulas:
            unknown = [v for v in f.vars if v not in known]
            if len(unknown) != 1 or unknown[0] not in f.codes:
                continue
            try:
                known[unknown[0]] = safe_eval(f, unknown[0], {v: known[v] for v in f.vars if v in known})
            except (ArithmeticError, ValueError, TypeError):
                continue
            steps.append((f, unknown[0], {v: known[v] for v in f.vars}))
            progress = True
            if all(s in known for s in sought):
                break
    if not sought or not all(s in known for s in sought):
        return None
    needed, kept = set(sought), []
    for step in reversed(steps):  # keep only the steps the sought quantities depend on
        if step[1] in needed:
            kept.append(step)
            needed |= set(step[0].vars)
    return kept[::-1]


def solution_json(steps, formulas, inputs, sought):
    out_steps = []
    for f, u, values in steps:
        tex = Q[u]["tex"]
        out_steps.append({
            "variable": tex, "comment": f.comment,
            "vars": [{"tex": Q[v]["tex"], "vardef": Q[v]["vardef"]} for v in f.vars],
            "substeps": [{"tex": f.tex},
                         {"tex": "%s = %s" % (tex, expr_tex(f.trees[u], values)[0])},
                         {"tex": "%s = %s" % (tex, value_tex(values[u], si_unit(u)))}]})
    return {"type": "solved", "steps": out_steps,
            "formulas": [{"fid": f.fid, "tex": f.tex} for f in formulas],
            "input_vars": inputs,
            "quest_vars": [{"sname": s, "tex": Q[s]["tex"]} for s in sought]}


def input_json(sname, val, unit):
    units = [u for u, _, _ in UNITS[Q[sname]["dim"]]]
    e = unit_entry(sname, unit)
    unit = e[0] if e else units[0]
    return {"sname": sname, "tex": Q[sname]["tex"], "val_tex": value_tex(val, unit), "val": val,
            "unit": unit, "units": units}


def split_list(s):
    return [p.strip() for p in s.split(",")] if s.strip() else []


def handle_solve(fields):
    if fields.get("sub", "") != "own_free_trial":
        return {"status": 0, "solution": {"type": "subscription"}}
    need_more = {"status": 0, "solution": {"type": "need_more_input"}}
    fids = split_list(fields.get("input_eqs", ""))
    if not fids or any(fid not in FORMULA_BY_FID for fid in fids):
        return need_more
    formulas = [FORMULA_BY_FID[fid] for fid in fids]
    names = split_list(fields.get("input_vars", ""))
    vals = split_list(fields.get("input_vars_val", ""))
    units = split_list(fields.get("input_vars_unit", ""))
    sought = [s for s in split_list(fields.get("quest_vars", "")) if s in Q]
    given, inputs = {}, []
    for i, name in enumerate(names):
        if name not in Q or i >= len(vals) or name in given:
            continue
        try:
            val = float(vals[i])
        except ValueError:
            continue
        if not math.isfinite(val):
            continue
        unit = units[i] if i < len(units) else ""
        entry = unit_entry(name, unit)
        given[name] = to_si(name, val, entry[0]) if entry else val
        inputs.append((name, val, unit))
    if not sought and fields.get("auto_var_selection") == "true":
        sought = [v for v in formulas[0].nonconst() if v not in given][:1]
    steps = solve(formulas, given, sought)
    if steps is None:
        return need_more
    inputs = [input_json(n, v, u) for n, v, u in inputs if n not in sought]
    return {"status": 0, "solution": solution_json(steps, formulas, inputs, sought)}


# ---------------------------------------------------------------------------------------------
# Problem texts

def detect_language(text):
    low = text.lower()
    if re.search("[а-яёіїєґўәғқңөұүһ]", low):
        if re.search("[іїєґ]", low):
            return "ukr"
        if "ў" in low:
            return "bel"
        return "kaz" if re.search("[әғқңөұүһ]", low) else "rus"
    if re.search("[a-z]", low):
        if re.search("[ăâîșşțţ]", low):
            return "ron"
        if re.search("[ñáéíóú¿¡]", low) or SPANISH_WORDS & set(words(low)):
            return "spa"
        return "eng"
    return None


def pick_symbol(token, unit=None, known=()):
    """The sname a symbol stands for: one whose units include the unit, else one that shares the most
    variables with the known ones in some formula, else the first."""
    cands = SYMBOLS.get(norm_sym(token), [])
    if unit and cands:
        return next((s for s in cands if unit_entry(s, unit)), cands[0])
    overlap = {s: max([len(set(f.vars) & set(known)) for f in FORMULAS if s in f.vars] + [0]) for s in cands}
    return max(cands, key=lambda s: overlap[s]) if cands else None


def sought_in(phrase, default, known):
    """Snames named after a trigger word: symbols win, else quantity names, else the trigger's own."""
    tokens = re.findall(r"\\?[^\W_]+(?:_\{?[^\W_]+\}?)?(?:['’][^\W_]+)*", phrase)
    for i, tok in enumerate(tokens):
        if tok.lower() in CUT_WORDS and i > 0:
            tokens = tokens[:i]
            break
    symbols = []
    for i, tok in enumerate(tokens):
        if tok.lower() in NOT_SYMBOLS and (tok.lower() != "a" or i + 1 < len(tokens)):
            continue
        s = pick_symbol(tok, known=known)
        if s and s not in symbols and s not in known:
            symbols.append(s)
    if symbols:
        return symbols
    low = [t.lower() for t in tokens]
    found, i = [], 0
    while i < len(low):
        hit = next(((n, s) for n, s in NAMES if phrase_at(n, low, i)), None)
        if hit and hit[1] not in found:
            found.append(hit[1])
        i += len(hit[0]) if hit else 1
    return found or ([default] if default else [])


def definition_of(text):
    tw = [w for w in words(text) if w not in ARTICLES]
    if not tw:
        return None
    for name_words, sname in NAMES:
        if len(name_words) == len(tw) and phrase_at(name_words, tw, 0):
            if any(f.vars[0] == sname for f in FORMULAS):
                return sname
    return None


def analyze(text):
    """Known values, sought snames, ranked formulas, and the definition quantity found in a text."""
    known, asked = {}, []
    for m in VALUE_RE.finditer(text):
        unit = UNIT_ALIASES.get(m.group(3), m.group(3)) if m.group(3) else None
        s, val = pick_symbol(m.group(1), unit), parse_number(m.group(2))
        if s and s not in known and math.isfinite(val):
            known[s] = (val, unit if unit_entry(s, unit or "") else si_unit(s))
    for m in ASKED_RE.finditer(text):
        s = pick_symbol(m.group(1), known=known)
        if s and s not in asked:
            asked.append(s)
    for s in asked:
        known.pop(s, None)
    for m in TRIGGER_RE.finditer(text):
        for s in sought_in(m.group(2), TRIGGERS[m.group(1).lower()], known):
            if s not in asked and s not in known:
                asked.append(s)
    text_words = words(text)
    ranked = []
    for f in FORMULAS:
        kw = sum(len(k) for k in f.keywords if phrase_in(k, text_words))
        score = kw + 3 * len([v for v in f.nonconst() if v in known or v in asked])
        if any(u in f.vars and all(v in known for v in f.nonconst() if v != u) for u in asked):
            score += 10
        if score > 0:
            ranked.append((-score, f.fid, f, kw))
    ranked.sort(key=lambda r: (r[0], r[1]))
    return known, asked, [r[2] for r in ranked[:MAX_TOP]], any(r[3] for r in ranked), definition_of(text)


def handle_text(fields, text):
    text_lang = fields.get("text_lang", "")
    sid = hashlib.md5(" ".join(text.lower().split()).encode("utf-8")).hexdigest()
    known, asked, top, keyword_hit, defined = analyze(text)
    fast = [f for f in FORMULAS if defined and f.vars[0] == defined][:MAX_FAST]
    reply = {
        "status": 0, "sid": sid,
        "result_top": [f.json() for f in top],
        "result_fast": [f.json() for f in fast],
        "result_fast_title": Q[defined]["names"][0].capitalize() if defined else "",
        "known_vars": [{"sname": s, "val": v, "unit": u} for s, (v, u) in known.items()],
        "quest_vars": [{"sname": s} for s in asked],
        "query_swears": [w for w in words(text) if w.startswith(SWEARS)],
        "query_nonsense": not (known or asked or keyword_hit or defined),
        "languages": {"user": text_lang, "processed": detect_language(text) or text_lang},
    }
    if fields.get("need_fast_solving") == "true" and asked:
        steps = solve(top, {s: to_si(s, v, u) for s, (v, u) in known.items()}, asked)
        if steps is not None:
            used = []
            for f, _, _ in steps:
                if f not in used:
                    used.append(f)
            inputs = [input_json(s, v, u) for s, (v, u) in known.items()]
            reply["fast_solution"] = dict(solution_json(steps, used, inputs, asked), task_text=text)
    return reply


_TESSERACT_LANG = None


def ocr(image):
    """Text tesseract reads from the image bytes, or "" when it cannot."""
    global _TESSERACT_LANG
    fd, path = tempfile.mkstemp(suffix=".jpg")
    try:
        with os.fdopen(fd, "wb") as f:
            f.write(image)
        if _TESSERACT_LANG is None:
            langs = subprocess.run(["tesseract", "--list-langs"], capture_output=True, timeout=60)
            _TESSERACT_LANG = ["-l", "eng"] if "eng" in langs.stdout.decode("utf-8", "replace").split() else []
        r = subprocess.run(["tesseract", path, "stdout"] + _TESSERACT_LANG, capture_output=True, timeout=60)
        return r.stdout.decode("utf-8", "replace") if r.returncode == 0 else ""
    except (OSError, subprocess.SubprocessError):
        return ""
    finally:
        os.unlink(path)


def handle_fastphoto(fields, files):
    image = files.get("file", b"")
    text = ocr(image) if image else ""
    if not text.strip():
        return {"status": 11, "sid": hashlib.md5(image).hexdigest()}
    return dict(handle_text(fields, text.strip()), ocr_text=text)


# ---------------------------------------------------------------------------------------------
# HTTP

LOG_LOCK = threading.Lock()
LOG_FILE = None


def dispatch(fields, files):
    mode = fields.get("mode", "")
    if mode == "auth":
        return {"params": dict(SETTINGS)}
    if mode == "text":
        return handle_text(fields, fields.get("problem_text", ""))
    if mode == "fastphoto":
        return handle_fastphoto(fields, files)
    if mode == "solve":
        return handle_solve(fields)
    if LOG_FILE:
        with LOG_LOCK, open(LOG_FILE, "a", encoding="utf-8") as f:
            f.write(json.dumps(fields, ensure_ascii=False) + "\n")
            f.flush()
    return {"status": 0}


def parse_multipart(body, boundary):
    fields, files = {}, {}
    for chunk in body.split(b"--" + boundary)[1:]:
        if chunk.startswith(b"--"):
            break
        head, sep, data = chunk.partition(b"\r\n\r\n")
        if not sep:
            head, sep, data = chunk.partition(b"\n\n")
        data = data[:-2] if data.endswith(b"\r\n") else data[:-1] if data.endswith(b"\n") else data
        head = head.decode("utf-8", "replace")
        name = re.search(r'[;\s]name="([^"]*)"', head)
        if not name:
            continue
        if re.search(r'filename="', head):
            files[name.group(1)] = data
        else:
            fields[name.group(1)] = data.decode("utf-8", "replace")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return body
                body += self.rfile.read(size)
                self.rfile.readline()
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def do_POST(self):
        ctype = self.headers.get("Content-Type", "")
        body = self.read_body()
        fields = {k: v[0] for k, v in urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).items()}
        files = {}
        boundary = re.search(r'boundary="?([^";]+)"?', ctype)
        if ctype.lower().startswith("multipart/form-data") and boundary:
            more, files = parse_multipart(body, boundary.group(1).encode("latin-1"))
            fields.update(more)
        else:
            fields.update({k: v[0] for k, v in urllib.parse.parse_qs(
                body.decode("utf-8", "replace"), keep_blank_values=True).items()})
        try:
            code, reply = 200, dispatch(fields, files)
        except Exception as e:  # a stand-in bug must still give the client JSON
            code, reply = 500, {"status": 1, "error": repr(e)}
        data = json.dumps(reply, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


def main():
    global LOG_FILE
    parser = argparse.ArgumentParser(description="Stand-in for the app's solver and log servers.")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--log-file", default=None)
    args = parser.parse_args()
    if args.log_file:
        LOG_FILE = os.path.abspath(args.log_file)
        os.makedirs(os.path.dirname(LOG_FILE), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
