// A stand-in Android TV for tests and the start command (not part of the app): a small sh that
// parses and runs the lines the app sends (quotes, $var, ${var#pat}, $(...), | && || ; &, ( ),
// redirections, test, sh -c) and hands every other command to TvCommands.
package tv.garverio.stubs.tv

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Where a command reads and writes. */
class Io(val input: InputStream, val out: OutputStream, val err: OutputStream) {
    fun say(text: String) = out.write(text.toByteArray())
    fun warn(text: String) = err.write(text.toByteArray())
}

internal class ShellExit(val code: Int) : RuntimeException(null, null, false, false)

internal class SyntaxError(message: String) : RuntimeException(message)

// ---- the parsed line ----
internal sealed class Node
internal class Simple(val words: List<Word>, val redirs: List<Redir>) : Node()
internal class Group(val body: Node, val redirs: List<Redir>) : Node()
internal class Pipe(val cmds: List<Node>, val negate: Boolean) : Node()
internal class AndOr(val first: Node, val rest: List<Pair<String, Node>>) : Node()
internal class Seq(val items: List<Pair<Node, Boolean>>) : Node()

internal class Word(val parts: List<Part>)
internal sealed class Part(val quoted: Boolean)
internal class Lit(val text: String, quoted: Boolean) : Part(quoted)
internal class Var(val name: String, val op: String?, val arg: Word?, quoted: Boolean) : Part(quoted)
internal class Sub(val node: Node, quoted: Boolean) : Part(quoted)

internal class Redir(val fd: Int, val op: String, val target: Word)

internal class Parser(private val s: String) {
    private var i = 0

    fun parse(): Seq {
        val n = list(null)
        if (i < s.length) throw SyntaxError("syntax error: unexpected '${s[i]}'")
        return n
    }

    private fun at(t: String) = s.startsWith(t, i)
    private fun more() = i < s.length

    private fun blank(newlines: Boolean) {
        while (more()) when {
            s[i] == ' ' || s[i] == '\t' || (newlines && s[i] == '\n') -> i++
            s[i] == '#' -> while (more() && s[i] != '\n') i++
            else -> return
        }
    }

    private fun list(close: Char?): Seq {
        val items = ArrayList<Pair<Node, Boolean>>()
        while (true) {
            blank(true)
            if (!more() || s[i] == close) break
            val n = andOr()
            blank(false)
            when {
                more() && s[i] == '&' && !at("&&") -> { i++; items += n to true }
                more() && (s[i] == ';' || s[i] == '\n') -> { i++; items += n to false }
                else -> { items += n to false; blank(true); if (more() && s[i] != close) throw SyntaxError("syntax error: unexpected '${s[i]}'"); break }
            }
        }
        return Seq(items)
    }

    private fun andOr(): Node {
        val first = pipeline()
        val rest = ArrayList<Pair<String, Node>>()
        while (true) {
            blank(false)
            if (!at("&&") && !at("||")) break
            val op = s.substring(i, i + 2)
            i += 2
            blank(true)
            rest += op to pipeline()
        }
        return if (rest.isEmpty()) first else AndOr(first, rest)
    }

    private fun pipeline(): Node {
        blank(false)
        val negate = at("! ")
        if (negate) i += 2
        val cmds = arrayListOf(command())
        while (true) {
            blank(false)
            if (!more() || s[i] != '|' || at("||")) break
            i++
            blank(true)
            cmds += command()
        }
        return if (cmds.size == 1 && !negate) cmds[0] else Pipe(cmds, negate)
    }

    private fun command(): Node {
        blank(false)
        if (more() && s[i] == '(') {
            i++
            val body = list(')')
            if (!more()) throw SyntaxError("syntax error: missing ')'")
            i++
            return Group(body, redirs(ArrayList()))
        }
        val words = ArrayList<Word>()
        val redirs = ArrayList<Redir>()
        while (true) {
            blank(false)
            if (!more() || s[i] in ";&|)\n") break
            if (redirStart()) redir(redirs) else words += word(" \t\n;&|()<>")
        }
        if (words.isEmpty() && redirs.isEmpty()) throw SyntaxError("syntax error: unexpected '${if (more()) s[i] else "end of line"}'")
        return Simple(words, redirs)
    }

    private fun redirStart() = s[i] == '<' || s[i] == '>' || (s[i].isDigit() && i + 1 < s.length && s[i + 1] in "<>")

    private fun redirs(into: ArrayList<Redir>): List<Redir> {
        while (true) {
            blank(false)
            if (!more() || !redirStart()) return into
            redir(into)
        }
    }

    private fun redir(into: MutableList<Redir>) {
        val fd = if (s[i].isDigit()) s[i++].digitToInt() else -1
        val op = when {
            at(">>") -> ">>"
            at(">&") -> ">&"
            at("<") -> "<"
            else -> ">"
        }
        i += op.length
        blank(false)
        into += Redir(if (fd >= 0) fd else if (op == "<") 0 else 1, op, word(" \t\n;&|()<>"))
    }

    private fun word(stops: String): Word {
        val parts = ArrayList<Part>()
        val lit = StringBuilder()
        fun flush() { if (lit.isNotEmpty()) { parts += Lit(lit.toString(), false); lit.clear() } }
        while (more() && s[i] !in stops) {
            when (val c = s[i]) {
                '\'' -> {
                    val end = s.indexOf('\'', i + 1)
                    if (end < 0) throw SyntaxError("syntax error: unterminated quoted string")
                    flush(); parts += Lit(s.substring(i + 1, end), true); i = end + 1
                }
                '"' -> { flush(); i++; dquoted(parts) }
                '\\' -> { flush(); if (i + 1 < s.length) parts += Lit(s[i + 1].toString(), true); i += 2 }
                '$' -> { flush(); parts += dollar(false) }
                else -> { lit.append(c); i++ }
            }
        }
        flush()
        return Word(parts)
    }

    private fun dquoted(parts: MutableList<Part>) {
        val lit = StringBuilder()
        while (true) {
            if (!more()) throw SyntaxError("syntax error: unterminated quoted string")
            val c = s[i]
            when {
                c == '"' -> { i++; break }
                c == '\\' && i + 1 < s.length && s[i + 1] in "\$`\"\\\n" -> { lit.append(s[i + 1]); i += 2 }
                c == '$' -> { parts += Lit(lit.toString(), true); lit.clear(); parts += dollar(true) }
                else -> { lit.append(c); i++ }
            }
        }
        parts += Lit(lit.toString(), true)
    }

    private fun dollar(quoted: Boolean): Part {
        i++
        if (at("(")) {
            i++
            val node = list(')')
            if (!more()) throw SyntaxError("syntax error: missing ')'")
            i++
            return Sub(node, quoted)
        }
        if (at("{")) {
            i++
            val start = i
            while (more() && (s[i].isLetterOrDigit() || s[i] == '_' || (i == start && s[i] in "?#@*!$"))) i++
            val name = s.substring(start, i)
            if (at("}")) { i++; return Var(name, null, null, quoted) }
            val op = listOf("##", "#", "%%", "%", ":-", ":+", ":=", "-", "+").firstOrNull { at(it) }
                ?: throw SyntaxError("\${$name...}: bad substitution")
            i += op.length
            val arg = word("}")
            if (!at("}")) throw SyntaxError("syntax error: missing '}'")
            i++
            return Var(name, op, arg, quoted)
        }
        val start = i
        if (more() && (s[i] in "?#@*!$" || s[i].isDigit())) i++
        else while (more() && (s[i].isLetterOrDigit() || s[i] == '_')) i++
        return if (i == start) Lit("$", quoted) else Var(s.substring(start, i), null, null, quoted)
    }
}

/**
 * One shell: its variables, positional arguments (`$0` first) and background jobs. Commands that
 * are not shell syntax or builtins run as TV commands ([TvCommands]), each as a process of the TV.
 */
class Shell(
    val tv: StandInTv,
    private val vars: MutableMap<String, String> = linkedMapOf(),
    private val args: List<String> = listOf("sh"),
) {
    private var status = 0
    private val jobs = ArrayList<Thread>()
    /** The process a background job was given before it started; its command takes it over. */
    @Volatile private var adopted: Proc? = null

    /** Runs [line] and returns its exit code. */
    fun run(line: String, io: Io): Int {
        val node = try {
            Parser(line).parse()
        } catch (e: SyntaxError) {
            io.warn("/system/bin/sh: ${e.message}\n")
            return 1
        }
        return try {
            exec(node, io)
        } catch (e: ShellExit) {
            e.code
        }
    }

    private fun child(args: List<String> = this.args) = Shell(tv, LinkedHashMap(vars), args)

    private fun exec(n: Node, io: Io): Int {
        status = when (n) {
            is Seq -> {
                for ((node, background) in n.items) if (background) background(node, io) else exec(node, io)
                status
            }
            is AndOr -> {
                var s = exec(n.first, io)
                for ((op, next) in n.rest) if ((op == "&&") == (s == 0)) s = exec(next, io)
                s
            }
            is Pipe -> {
                var input = io.input
                for (cmd in n.cmds.dropLast(1)) {
                    val buf = ByteArrayOutputStream()
                    child().exec(cmd, Io(input, buf, io.err))
                    input = ByteArrayInputStream(buf.toByteArray())
                }
                val s = exec(n.cmds.last(), Io(input, io.out, io.err))
                if (n.negate) (if (s == 0) 1 else 0) else s
            }
            is Group -> redirected(n.redirs, io) { io2 ->
                try {
                    child().exec(n.body, io2)
                } catch (e: ShellExit) {
                    e.code
                }
            }
            is Simple -> simple(n, io)
        }
        return status
    }

    /**
     * Runs [node] on its own thread. A command's process is in the table before this returns, as
     * a forked one would be, so a pgrep right after `cmd &` finds it.
     */
    private fun background(node: Node, io: Io) {
        val job = child()
        val argv = (node as? Simple)?.let { prepare(it, io) }?.takeIf { it.isNotEmpty() }
        val t = Thread {
            try {
                if (argv == null) job.exec(node, io) else job.redirected((node as Simple).redirs, io) { job.invoke(argv, it) }
            } catch (_: InterruptedException) {
            } catch (_: ShellExit) {
            } catch (_: Exception) {
                // a job writing after its session closed ends quietly
            } finally {
                job.adopted?.let { tv.state.exited(it) }
            }
        }
        t.isDaemon = true
        if (argv != null) {
            val exec = argv.dropWhile { it == "nohup" || it == "setsid" }
            if (exec.isNotEmpty()) job.adopted = tv.state.spawn(exec.joinToString(" "), t)
        }
        jobs += t
        t.start()
        status = 0
    }

    private fun simple(n: Simple, io: Io): Int {
        val argv = prepare(n, io)
        if (argv.isEmpty()) return if (n.redirs.isEmpty()) status else redirected(n.redirs, io) { 0 }
        return redirected(n.redirs, io) { io2 -> invoke(argv, io2) }
    }

    /** Expands a simple command: its argv, or (for assignments alone) sets the variables and gives none. */
    private fun prepare(n: Simple, io: Io): List<String> {
        val assigns = ArrayList<Pair<String, String>>()
        var rest = n.words
        while (rest.isNotEmpty()) {
            val first = rest[0].parts.firstOrNull() as? Lit
            val m = if (first != null && !first.quoted) ASSIGN.find(first.text) else null
            if (m == null) break
            val value = StringBuilder(first!!.text.substring(m.value.length))
            status = 0
            rest[0].parts.drop(1).forEach { value.append(text(it, io)) }
            assigns += m.groupValues[1] to value.toString()
            rest = rest.drop(1)
        }
        val argv = rest.flatMap { expand(it, io) }
        if (argv.isEmpty()) assigns.forEach { (k, v) -> vars[k] = v }
        return argv
    }

    /** Applies redirections in order, runs [block] with them, then closes the files it opened. */
    private fun redirected(redirs: List<Redir>, io: Io, block: (Io) -> Int): Int {
        if (redirs.isEmpty()) return block(io)
        val fds = arrayOf<Any>(io.input, io.out, io.err)
        for (r in redirs) {
            val target = expand(r.target, io).joinToString(" ")
            when (r.op) {
                ">&" -> fds[r.fd] = fds.getOrNull(target.toIntOrNull() ?: -1) ?: run {
                    io.warn("/system/bin/sh: $target: bad file descriptor\n"); return 1
                }
                "<" -> fds[r.fd] = ByteArrayInputStream(synchronized(tv.state.lock) { tv.state.read(target) } ?: run {
                    io.warn("/system/bin/sh: can't open $target: No such file or directory\n"); return 1
                })
                else -> fds[r.fd] = fileOut(target, r.op == ">>") ?: run {
                    io.warn("/system/bin/sh: can't create $target: ${if (tv.state.isDir(target)) "Is a directory" else "Permission denied"}\n")
                    return 1
                }
            }
        }
        return block(Io(fds[0] as InputStream, fds[1] as OutputStream, fds[2] as OutputStream))
    }

    /** A TV file opened for writing: created (or emptied) now, each write appended to it. */
    private fun fileOut(path: String, append: Boolean): OutputStream? {
        if (path == "/dev/null") return OutputStream.nullOutputStream()
        val st = tv.state
        synchronized(st.lock) {
            if (!st.writable(path) || st.isDir(path)) return null
            if (!append || st.node(path) == null) st.put(path, ByteArray(0), 438)
        }
        return object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(b: ByteArray, off: Int, len: Int) {
                synchronized(st.lock) { st.append(path, b.copyOfRange(off, off + len)) }
            }
        }
    }

    private fun invoke(argv: List<String>, io: Io): Int {
        val rest = argv.drop(1)
        return when (argv[0]) {
            "echo" -> {
                val n = rest.firstOrNull() == "-n"
                io.say(rest.drop(if (n) 1 else 0).joinToString(" ") + if (n) "" else "\n")
                0
            }
            "true", ":" -> 0
            "false" -> 1
            "exit" -> throw ShellExit(rest.firstOrNull()?.toIntOrNull() ?: status)
            "test" -> test(rest, io)
            "[" -> if (rest.lastOrNull() != "]") { io.warn("/system/bin/sh: [: missing ]\n"); 2 } else test(rest.dropLast(1), io)
            "wait" -> { jobs.forEach { it.join() }; 0 }
            "nohup", "setsid" -> if (rest.isEmpty()) 1 else invoke(rest, io)
            else -> process(argv) {
                if (argv[0] == "sh") sh(rest, io)
                else TvCommands.run(this, argv, io) ?: run {
                    io.warn("/system/bin/sh: ${argv[0]}: inaccessible or not found\n")
                    127
                }
            }
        }
    }

    /** Runs [block] as a process of the TV named by [argv], so ps, pgrep and pkill see it. */
    private fun process(argv: List<String>, block: () -> Int): Int {
        val line = argv.joinToString(" ")
        val proc = adopted?.takeIf { it.cmdline == line }?.also { adopted = null } ?: tv.state.spawn(line, Thread.currentThread())
        try {
            return block()
        } finally {
            tv.state.exited(proc)
        }
    }

    private fun sh(args: List<String>, io: Io): Int {
        if (args.firstOrNull() != "-c" || args.size < 2) {
            io.warn("/system/bin/sh: only sh -c is served here\n")
            return 2
        }
        return child(args.drop(2).ifEmpty { listOf("sh") }).run(args[1], io)
    }

    /** Sleeps [seconds], scaled by the TV's time scale. */
    fun sleep(seconds: Double) = Thread.sleep((seconds * 1000 * tv.timeScale).toLong())

    // ---- expansion ----

    private fun text(p: Part, io: Io): String = when (p) {
        is Lit -> p.text
        is Var -> variable(p, io)
        is Sub -> {
            val buf = ByteArrayOutputStream()
            val sub = child()
            status = try { sub.exec(p.node, Io(io.input, buf, io.err)) } catch (e: ShellExit) { e.code }
            buf.toString(Charsets.UTF_8).trimEnd('\n')
        }
    }

    private fun variable(p: Var, io: Io): String {
        val set = p.name in vars || p.name == "?" || p.name == "#" || (p.name.toIntOrNull()?.let { it < args.size } ?: false)
        val v = when {
            p.name == "?" -> status.toString()
            p.name == "#" -> (args.size - 1).toString()
            p.name == "@" || p.name == "*" -> args.drop(1).joinToString(" ")
            p.name.toIntOrNull() != null -> args.getOrElse(p.name.toInt()) { "" }
            else -> vars[p.name] ?: ""
        }
        val arg = p.arg?.let { w -> w.parts.joinToString("") { text(it, io) } } ?: ""
        return when (p.op) {
            null -> v
            ":-" -> v.ifEmpty { arg }
            "-" -> if (set) v else arg
            ":=" -> v.ifEmpty { vars[p.name] = arg; arg }
            ":+" -> if (v.isEmpty()) "" else arg
            "+" -> if (set) arg else ""
            else -> {
                val re = glob(arg)
                val cuts = if (p.op.startsWith("#")) 0..v.length else v.length downTo 0
                val k = (if (p.op.length == 2) cuts.reversed() else cuts).firstOrNull {
                    re.matches(if (p.op.startsWith("#")) v.substring(0, it) else v.substring(it))
                }
                if (k == null) v else if (p.op.startsWith("#")) v.substring(k) else v.substring(0, k)
            }
        }
    }

    /** A word's fields: unquoted expansions are split on blanks, quoted text is kept whole. */
    private fun expand(w: Word, io: Io): List<String> {
        val fields = ArrayList<String>()
        val cur = StringBuilder()
        var have = false
        for (p in w.parts) {
            val t = text(p, io)
            if (p is Lit || p.quoted) { cur.append(t); have = true; continue }
            for (ch in t) {
                if (ch == ' ' || ch == '\t' || ch == '\n') {
                    if (have) { fields += cur.toString(); cur.clear(); have = false }
                } else { cur.append(ch); have = true }
            }
        }
        if (have) fields += cur.toString()
        return fields
    }

    // ---- test / [ ----

    private fun test(a: List<String>, io: Io): Int = try {
        if (truth(a)) 0 else 1
    } catch (e: NumberFormatException) {
        io.warn("/system/bin/sh: test: bad number\n")
        2
    }

    private fun truth(a: List<String>): Boolean {
        val or = a.indexOf("-o")
        if (or > 0) return truth(a.subList(0, or)) || truth(a.subList(or + 1, a.size))
        val and = a.indexOf("-a")
        if (and > 0 && a.size > 3) return truth(a.subList(0, and)) && truth(a.subList(and + 1, a.size))
        if (a.firstOrNull() == "!") return !truth(a.drop(1))
        val st = tv.state
        return when (a.size) {
            0 -> false
            1 -> a[0].isNotEmpty()
            2 -> synchronized(st.lock) {
                val node = st.node(a[1])
                when (a[0]) {
                    "-n" -> a[1].isNotEmpty()
                    "-z" -> a[1].isEmpty()
                    "-f" -> node?.isDir == false
                    "-d" -> st.isDir(a[1])
                    "-e", "-r", "-x" -> node != null
                    "-w" -> node != null && st.writable(a[1])
                    "-s" -> (node?.bytes?.size ?: 0) > 0
                    else -> throw NumberFormatException()
                }
            }
            else -> when (a[1]) {
                "=", "==" -> a[0] == a[2]
                "!=" -> a[0] != a[2]
                else -> {
                    val x = a[0].trim().toLong()
                    val y = a[2].trim().toLong()
                    when (a[1]) {
                        "-eq" -> x == y
                        "-ne" -> x != y
                        "-lt" -> x < y
                        "-le" -> x <= y
                        "-gt" -> x > y
                        "-ge" -> x >= y
                        else -> throw NumberFormatException()
                    }
                }
            }
        }
    }

    companion object {
        private val ASSIGN = Regex("^([A-Za-z_][A-Za-z0-9_]*)=")

        /** A shell glob (`*`, `?`, `[...]`) as a regex. */
        fun glob(p: String): Regex {
            val sb = StringBuilder()
            var i = 0
            while (i < p.length) {
                val c = p[i]
                when {
                    c == '*' -> sb.append(".*")
                    c == '?' -> sb.append('.')
                    c == '[' && p.indexOf(']', i + 2) > 0 -> {
                        val end = p.indexOf(']', i + 2)
                        sb.append('[').append(p.substring(i + 1, end).replace("\\", "\\\\").replaceFirst(Regex("^!"), "^")).append(']')
                        i = end
                    }
                    else -> sb.append(Regex.escape(c.toString()))
                }
                i++
            }
            return Regex(sb.toString(), RegexOption.DOT_MATCHES_ALL)
        }
    }
}
