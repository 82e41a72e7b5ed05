/*
 * Turns one ScriptHeader and a list of RestoreSteps into the text of three restore files, each
 * built as a new string on every call with no state shared between calls. For restore.sh and
 * restore.ps1 the builder writes a comment header, the TV values, a fixed body of helper functions
 * and the TV check, one helper call per step line chosen by the step kind, and a fixed footer that
 * prints a summary and sets the exit code. The two scripts mirror each other: the same options,
 * the same four counters for put back, failed, kept and skipped, and the same exit codes (2 for a
 * setup problem, 3 for a wrong TV, 1 if any step failed, 0 otherwise). commands.txt carries the
 * same steps as bare command lines with no TV check at all.
 */
package tv.garverio.core.backup

/**
 * Builds restore.sh, restore.ps1 and commands.txt by hand from a [ScriptHeader] and the restore steps.
 *
 * Names, models, dates and versions are cut down with TextSafety.ascii before they go into a file.
 * In restore.sh values are quoted with TextSafety.shq or TextSafety.shWord, in restore.ps1 with
 * TextSafety.psq.
 */
internal object RestoreScripts {

    /**
     * restore.sh. It only needs a POSIX sh and adb on the computer. Before it changes anything it
     * compares TV_ID with a fingerprint of what is actually connected, and asks for an explicit
     * --allow-other-tv if they differ. The serial number itself never appears in the file.
     * Each line is quoted with shWord and run as its own step.
     */
    fun sh(h: ScriptHeader, steps: List<RestoreStep>): String = buildString {
        // Name and model are cut down once and reused, so the header comment and the TV_NAME and
        // TV_MODEL variables show exactly the same text.
        val tvName = TextSafety.ascii(h.tvName, 40)
        val tvModel = TextSafety.ascii(h.model, 40)
        appendLine("#!/bin/sh")
        appendLine("# Clean Your TV: put back what we changed on $tvName ($tvModel).")
        appendLine("# Made on ${TextSafety.ascii(h.madeOn, 20)} by Clean Your TV ${TextSafety.ascii(h.appVersion, 20)} from the restore point on the phone.")
        appendLine("#")
        appendLine("# Run it on a computer that has adb (Android platform tools), with debugging on the TV:")
        appendLine("#   sh restore.sh --host 192.168.1.50   connect to the TV over the network first")
        appendLine("#   sh restore.sh -s SERIAL             use a device that adb already lists (adb devices)")
        appendLine("#   sh restore.sh                       use the only device adb knows")
        appendLine("# Options:")
        appendLine("#   --dry-run          print the TV commands; do not talk to the TV")
        appendLine("#   --remove-apps      also remove the apps Clean Your TV installed (its home screen and cards)")
        appendLine("#   --allow-other-tv   run even when the TV is not the one this script was made for")
        appendLine("#")
        appendLine("# Before changing anything the script checks that it talks to the right TV. It compares a")
        appendLine("# fingerprint of the TV's serial number and device name with TV_ID below; the serial number")
        appendLine("# itself is not in this file. Each thing goes back to how it was before Clean Your TV first")
        appendLine("# changed it, in this order: apps switched on or off, settings, the home screen, the apps it")
        appendLine("# installed, its files. A step that fails is reported and the rest still run.")
        appendLine()
        // With set -u, reading an unset variable is an error, so every flag and counter the body
        // uses is given a value at the top of SH_BODY before anything reads it.
        appendLine("set -u")
        appendLine()
        // check_tv in SH_BODY reads TV_ID, TV_NAME and TV_MODEL, so these assignments must come
        // before the body is appended; TV_ID matches only if h.tvId.value holds the first 16 hex
        // digits of a SHA-256 of serial number followed by device name, the way check_tv computes
        // it.
        appendLine("TV_ID=${TextSafety.shq(h.tvId.value)}")
        appendLine("TV_NAME=${TextSafety.shq(tvName)}")
        appendLine("TV_MODEL=${TextSafety.shq(tvModel)}")
        appendLine()
        // SH_BODY defines step, app_step and not_here and then runs check_tv unless --dry-run is
        // given, so it has to sit after the TV values and before the first step line; a step line
        // placed earlier would call a function that sh has not defined yet.
        append(SH_BODY)
        appendLine()
        // The name goes in as a printf argument rather than into the format string, so a % inside
        // it is printed as is instead of being read as a directive.
        appendLine("say 'Putting back what Clean Your TV changed on %s.' \"${'$'}TV_NAME\"")
        appendLine()
        // Steps are written in list order, and nothing here reorders them, so the order promised
        // in the header comment comes from the list passed in.
        for (step in steps) {
            // A new RestoreStepKind needs a branch here, in ps1 and in commandsTxt, and a matching
            // helper in both script bodies.
            when (step.kind) {
                RestoreStepKind.PUT_BACK ->
                    for (line in step.shellLines)
                        // Each shell line becomes its own step call with the step's description,
                        // so a step with three lines can add up to three to DONE or FAILED, and
                        // one failing line does not stop the next.
                        appendLine("step ${TextSafety.shWord(step.description)} ${TextSafety.shWord(line)}")
                RestoreStepKind.REMOVE_APP ->
                    for (line in step.shellLines)
                        // Without --remove-apps, app_step only counts each line as kept; in a dry
                        // run it prints the command behind a comment marker.
                        appendLine("app_step ${TextSafety.shWord(step.description)} ${TextSafety.shWord(line)}")
                RestoreStepKind.NOT_FROM_LAPTOP ->
                    appendLine("not_here ${TextSafety.shWord(step.description)} ${TextSafety.shWord(TextSafety.ascii(step.reason ?: "", 200))}")
            }
        }
        appendLine()
        // The footer runs after every step line: a dry run exits 0 with no summary, otherwise the
        // exit code is 1 when FAILED is above zero and 0 when it is not.
        append(SH_FOOTER)
    }

    /** restore.ps1: the PowerShell counterpart of [sh]. */
    fun ps1(h: ScriptHeader, steps: List<RestoreStep>): String = buildString {
        val tvName = TextSafety.ascii(h.tvName, 40)
        val tvModel = TextSafety.ascii(h.model, 40)
        // No shebang here; PowerShell runs the file through -File, as the usage lines below show.
        appendLine("# Clean Your TV: put back what we changed on $tvName ($tvModel).")
        appendLine("# Made on ${TextSafety.ascii(h.madeOn, 20)} by Clean Your TV ${TextSafety.ascii(h.appVersion, 20)} from the restore point on the phone.")
        appendLine("#")
        appendLine("# Run it on a computer that has adb (Android platform tools), with debugging on the TV:")
        appendLine("#   powershell -ExecutionPolicy Bypass -File restore.ps1 -TvHost 192.168.1.50")
        appendLine("#   powershell -ExecutionPolicy Bypass -File restore.ps1 -Serial SERIAL")
        appendLine("#   powershell -ExecutionPolicy Bypass -File restore.ps1")
        appendLine("# Options:")
        appendLine("#   -DryRun         print the TV commands; do not talk to the TV")
        appendLine("#   -RemoveApps     also remove the apps Clean Your TV installed (its home screen and cards)")
        appendLine("#   -AllowOtherTv   run even when the TV is not the one this script was made for")
        appendLine("#")
        appendLine("# Before changing anything the script checks that it talks to the right TV. It compares a")
        appendLine("# fingerprint of the TV's serial number and device name with TvId below; the serial number")
        appendLine("# itself is not in this file. Each thing goes back to how it was before Clean Your TV first")
        appendLine("# changed it, in this order: apps switched on or off, settings, the home screen, the apps it")
        appendLine("# installed, its files. A step that fails is reported and the rest still run.")
        // PowerShell accepts param only before any other statement, so nothing but comments may be
        // written above this block; the options become the variables that PS_BODY reads.
        appendLine("param(")
        appendLine("    [string]${'$'}Serial = '',")
        appendLine("    [string]${'$'}TvHost = '',")
        appendLine("    [switch]${'$'}DryRun,")
        appendLine("    [switch]${'$'}RemoveApps,")
        appendLine("    [switch]${'$'}AllowOtherTv")
        appendLine(")")
        appendLine()
        // Test-Tv compares $TvId with the fingerprint it computes, and the message functions use
        // $TvName and $TvModel, so these must be set before PS_BODY is appended.
        appendLine("${'$'}TvId = ${TextSafety.psq(h.tvId.value)}")
        appendLine("${'$'}TvName = ${TextSafety.psq(tvName)}")
        appendLine("${'$'}TvModel = ${TextSafety.psq(tvModel)}")
        appendLine()
        // PS_BODY defines Step, AppStep and NotHere and calls Test-Tv unless -DryRun, so it must
        // come before the first step line, as in sh.
        append(PS_BODY)
        appendLine()
        // -f fills {0} with the name, so braces or quotes in the name cannot change the message
        // format.
        appendLine("Say (\"Putting back what Clean Your TV changed on {0}.\" -f ${'$'}TvName)")
        appendLine()
        for (step in steps) {
            when (step.kind) {
                RestoreStepKind.PUT_BACK ->
                    for (line in step.shellLines)
                        // Both description and command are quoted with psq, so each reaches Step
                        // as a single string parameter whatever it contains.
                        appendLine("Step ${TextSafety.psq(step.description)} ${TextSafety.psq(line)}")
                RestoreStepKind.REMOVE_APP ->
                    for (line in step.shellLines)
                        // As in sh, each line is only counted as kept unless -RemoveApps is given,
                        // in which case it goes through Step and its counts.
                        appendLine("AppStep ${TextSafety.psq(step.description)} ${TextSafety.psq(line)}")
                RestoreStepKind.NOT_FROM_LAPTOP ->
                    appendLine("NotHere ${TextSafety.psq(step.description)} ${TextSafety.psq(TextSafety.ascii(step.reason ?: "", 200))}")
            }
        }
        appendLine()
        // Same ending as SH_FOOTER: a dry run exits 0 early, otherwise the exit code is 1 if any
        // step failed and 0 if none did.
        append(PS_FOOTER)
    }

    /** commands.txt: the bare TV commands, one per line, for tv.py batch mode. */
    fun commandsTxt(h: ScriptHeader, steps: List<RestoreStep>): String = buildString {
        // Unlike the scripts, this file has no TV_ID and no check, so every command line in it
        // runs on whatever TV the reader connects to.
        appendLine("# Clean Your TV: the TV commands that put back what we changed on ${TextSafety.ascii(h.tvName, 40)} (${TextSafety.ascii(h.model, 40)}).")
        appendLine("# Made on ${TextSafety.ascii(h.madeOn, 20)} by Clean Your TV ${TextSafety.ascii(h.appVersion, 20)}.")
        appendLine("# One command per line, for upstream tools/tv.py batch mode:")
        appendLine("#   TV_HOST=<tv ip> tools/venv/bin/python tools/tv.py --batch < commands.txt")
        appendLine("# tv.py does not check which TV it talks to; restore.sh and restore.ps1 do.")
        appendLine("# A line starting with \"# remove-app: \" uninstalls an app Clean Your TV installed. Delete that")
        appendLine("# prefix to run it too.")
        for (step in steps) {
            when (step.kind) {
                RestoreStepKind.PUT_BACK ->
                    for (line in step.shellLines) appendLine(line)
                RestoreStepKind.REMOVE_APP ->
                    for (line in step.shellLines) appendLine("# remove-app: $line")
                RestoreStepKind.NOT_FROM_LAPTOP ->
                    appendLine("# not from a computer: ${step.description}: ${TextSafety.ascii(step.reason ?: "", 200)}")
            }
        }
    }

    /** Everything between the configuration and the steps: the tools, and the check that stops a wrong TV. */
    private val SH_BODY = """
ADB="${'$'}{ADB:-adb}"
SERIAL=''
HOST=''
DRY_RUN=0
REMOVE_APPS=0
ALLOW_OTHER_TV=0
DONE=0
FAILED=0
KEPT=0
SKIPPED=0

usage() {
  printf '%s\n' 'Usage: sh restore.sh [--host IP[:PORT] | -s SERIAL] [--dry-run] [--remove-apps] [--allow-other-tv]'
}

while [ "${'$'}#" -gt 0 ]; do
  case "${'$'}1" in
    -s|--serial)
      [ "${'$'}#" -ge 2 ] || { printf 'restore.sh: %s needs a value\n' "${'$'}1" >&2; exit 2; }
      SERIAL="${'$'}2"; shift 2 ;;
    --host)
      [ "${'$'}#" -ge 2 ] || { printf 'restore.sh: %s needs a value\n' "${'$'}1" >&2; exit 2; }
      HOST="${'$'}2"; shift 2 ;;
    --dry-run) DRY_RUN=1; shift ;;
    --remove-apps) REMOVE_APPS=1; shift ;;
    --allow-other-tv) ALLOW_OTHER_TV=1; shift ;;
    -h|--help) usage; exit 0 ;;
    *) printf 'restore.sh: unknown option: %s\n' "${'$'}1" >&2; usage >&2; exit 2 ;;
  esac
done

# say FORMAT [ARG...]: progress for the person at the computer (stderr in a dry run, so that the
# dry run output is only TV commands and comments)
say() {
  fmt="${'$'}1"; shift
  if [ "${'$'}DRY_RUN" = 1 ]; then printf "# ${'$'}fmt\n" "${'$'}@" >&2; else printf "${'$'}fmt\n" "${'$'}@"; fi
}

tv_adb() {
  if [ -n "${'$'}SERIAL" ]; then "${'$'}ADB" -s "${'$'}SERIAL" "${'$'}@"; else "${'$'}ADB" "${'$'}@"; fi
}

tv_prop() {
  tv_adb shell "getprop '${'$'}1'" 2>/dev/null | tr -d '\r'
}

sha256_hex() {
  if command -v sha256sum >/dev/null 2>&1; then sha256sum
  elif command -v shasum >/dev/null 2>&1; then shasum -a 256
  elif command -v openssl >/dev/null 2>&1; then openssl dgst -sha256 -r
  else cat >/dev/null; return 1
  fi
}

check_tv() {
  if ! command -v "${'$'}ADB" >/dev/null 2>&1; then
    printf '%s\n' 'adb was not found. Install the Android platform tools, or set ADB to the path of adb.' >&2
    exit 2
  fi
  if [ -n "${'$'}HOST" ]; then
    case "${'$'}HOST" in *:*) ;; *) HOST="${'$'}HOST:5555" ;; esac
    out=${'$'}("${'$'}ADB" connect "${'$'}HOST" 2>&1)
    case "${'$'}out" in
      *"connected to"*) ;;
      *) printf 'Could not connect to %s: %s\n' "${'$'}HOST" "${'$'}out" >&2; exit 2 ;;
    esac
    SERIAL="${'$'}HOST"
  fi
  state=${'$'}(tv_adb get-state 2>&1)
  if [ "${'$'}state" != device ]; then
    printf 'No TV is ready over adb (%s). Is debugging on, and did you allow this computer on the TV?\n' "${'$'}state" >&2
    exit 2
  fi
  found_serial=${'$'}(tv_prop ro.serialno)
  found_device=${'$'}(tv_prop ro.product.device)
  found_model=${'$'}(tv_prop ro.product.model)
  found_id=${'$'}(printf '%s%s' "${'$'}found_serial" "${'$'}found_device" | sha256_hex | cut -c1-16)
  if [ "${'$'}found_id" = "${'$'}TV_ID" ]; then
    return 0
  fi
  if [ -z "${'$'}found_id" ]; then
    why='this computer has no sha256sum, shasum or openssl to check it with'
  else
    why="the TV that answered is a ${'$'}found_model with another serial number"
  fi
  if [ "${'$'}ALLOW_OTHER_TV" = 1 ]; then
    printf 'Careful: this may not be %s (%s). Carrying on because of --allow-other-tv.\n' "${'$'}TV_NAME" "${'$'}why" >&2
    return 0
  fi
  printf 'Stopped: this script was made for %s (%s), and %s.\n' "${'$'}TV_NAME" "${'$'}TV_MODEL" "${'$'}why" >&2
  printf '%s\n' 'Nothing was changed. If you are sure it is the right TV, run it again with --allow-other-tv.' >&2
  exit 3
}

# step DESCRIPTION LINE: run one TV command
step() {
  if [ "${'$'}DRY_RUN" = 1 ]; then printf '%s\n' "${'$'}2"; return 0; fi
  if out=${'$'}(tv_adb shell "${'$'}2" 2>&1); then
    case "${'$'}out" in
      *Error:*|*Failure*|*Exception*) ok=0 ;;
      *) ok=1 ;;
    esac
  else
    ok=0
  fi
  if [ "${'$'}ok" = 1 ]; then
    DONE=${'$'}((DONE + 1))
    printf 'ok       %s\n' "${'$'}1"
  else
    FAILED=${'$'}((FAILED + 1))
    printf 'FAILED   %s\n         %s\n' "${'$'}1" "${'$'}2"
    [ -z "${'$'}out" ] || printf '         %s\n' "${'$'}out"
  fi
}

# app_step DESCRIPTION LINE: uninstall an app we installed, only with --remove-apps
app_step() {
  if [ "${'$'}REMOVE_APPS" = 1 ]; then step "${'$'}1" "${'$'}2"; return 0; fi
  KEPT=${'$'}((KEPT + 1))
  if [ "${'$'}DRY_RUN" = 1 ]; then printf '# kept (needs --remove-apps): %s\n' "${'$'}2"; return 0; fi
  printf 'kept     %s (add --remove-apps to remove it too)\n' "${'$'}1"
}

# not_here DESCRIPTION WHY: a change that cannot be put back from a computer
not_here() {
  SKIPPED=${'$'}((SKIPPED + 1))
  if [ "${'$'}DRY_RUN" = 1 ]; then printf '# not from a computer: %s: %s\n' "${'$'}1" "${'$'}2"; return 0; fi
  printf 'skipped  %s: %s\n' "${'$'}1" "${'$'}2"
}

[ "${'$'}DRY_RUN" = 1 ] || check_tv
"""

    /** The end of restore.sh: the summary and the exit code. */
    private val SH_FOOTER = """
if [ "${'$'}DRY_RUN" = 1 ]; then exit 0; fi
printf '\nDone: %s put back, %s failed, %s kept, %s not possible from here.\n' "${'$'}DONE" "${'$'}FAILED" "${'$'}KEPT" "${'$'}SKIPPED"
if [ "${'$'}FAILED" -gt 0 ]; then
  printf '%s\n' 'Some steps failed. The lines above show the command and what the TV said.'
  exit 1
fi
printf '%s\n' 'If the home screen has not changed yet, press Home on the remote or restart the TV.'
exit 0
"""

    private val PS_BODY = """
${'$'}ErrorActionPreference = 'Continue'
${'$'}Adb = if (${'$'}env:ADB) { ${'$'}env:ADB } else { 'adb' }
${'$'}script:Done = 0
${'$'}script:Failed = 0
${'$'}script:Kept = 0
${'$'}script:Skipped = 0

function Say([string]${'$'}Text) {
    if (${'$'}DryRun) { [Console]::Error.WriteLine('# ' + ${'$'}Text) } else { Write-Output ${'$'}Text }
}

function Invoke-TvAdb([string[]]${'$'}AdbArgs) {
    if (${'$'}Serial) { ${'$'}AdbArgs = @('-s', ${'$'}Serial) + ${'$'}AdbArgs }
    # each stderr line as its plain text: Windows PowerShell 5.1 would otherwise wrap it in an
    # error record whose text says NativeCommandError and RemoteException
    ${'$'}out = (& ${'$'}Adb @AdbArgs 2>&1 | ForEach-Object { "${'$'}_" } | Out-String)
    return @{ Code = ${'$'}LASTEXITCODE; Out = ${'$'}out.Trim() }
}

function Get-TvProp([string]${'$'}Name) {
    return (Invoke-TvAdb @('shell', "getprop '${'$'}Name'")).Out.Trim()
}

function Test-Tv {
    if (-not (Get-Command ${'$'}Adb -ErrorAction SilentlyContinue)) {
        [Console]::Error.WriteLine('adb was not found. Install the Android platform tools, or set ADB to the path of adb.')
        exit 2
    }
    if (${'$'}TvHost) {
        if (${'$'}TvHost -notmatch ':') { ${'$'}script:TvHost = ${'$'}TvHost + ':5555' }
        ${'$'}c = (& ${'$'}Adb connect ${'$'}script:TvHost 2>&1 | Out-String)
        if (${'$'}c -notmatch 'connected to') {
            [Console]::Error.WriteLine(('Could not connect to {0}: {1}' -f ${'$'}script:TvHost, ${'$'}c.Trim()))
            exit 2
        }
        ${'$'}script:Serial = ${'$'}script:TvHost
    }
    ${'$'}state = (Invoke-TvAdb @('get-state')).Out
    if (${'$'}state -ne 'device') {
        [Console]::Error.WriteLine(('No TV is ready over adb ({0}). Is debugging on, and did you allow this computer on the TV?' -f ${'$'}state))
        exit 2
    }
    ${'$'}foundSerial = Get-TvProp 'ro.serialno'
    ${'$'}foundDevice = Get-TvProp 'ro.product.device'
    ${'$'}foundModel = Get-TvProp 'ro.product.model'
    ${'$'}sha = [System.Security.Cryptography.SHA256]::Create()
    ${'$'}digest = ${'$'}sha.ComputeHash([System.Text.Encoding]::UTF8.GetBytes(${'$'}foundSerial + ${'$'}foundDevice))
    ${'$'}foundId = (-join (${'$'}digest | ForEach-Object { ${'$'}_.ToString('x2') })).Substring(0, 16)
    if (${'$'}foundId -eq ${'$'}TvId) { return }
    ${'$'}why = ('the TV that answered is a {0} with another serial number' -f ${'$'}foundModel)
    if (${'$'}AllowOtherTv) {
        [Console]::Error.WriteLine(('Careful: this may not be {0} ({1}). Carrying on because of -AllowOtherTv.' -f ${'$'}TvName, ${'$'}why))
        return
    }
    [Console]::Error.WriteLine(('Stopped: this script was made for {0} ({1}), and {2}.' -f ${'$'}TvName, ${'$'}TvModel, ${'$'}why))
    [Console]::Error.WriteLine('Nothing was changed. If you are sure it is the right TV, run it again with -AllowOtherTv.')
    exit 3
}

# Step DESCRIPTION LINE: run one TV command
function Step([string]${'$'}What, [string]${'$'}Line) {
    if (${'$'}DryRun) { Write-Output ${'$'}Line; return }
    ${'$'}r = Invoke-TvAdb @('shell', ${'$'}Line)
    if (${'$'}r.Code -eq 0 -and ${'$'}r.Out -cnotmatch 'Error:|Failure|Exception') {
        ${'$'}script:Done++
        Write-Output ('ok       ' + ${'$'}What)
    } else {
        ${'$'}script:Failed++
        Write-Output ('FAILED   ' + ${'$'}What)
        Write-Output ('         ' + ${'$'}Line)
        if (${'$'}r.Out) { Write-Output ('         ' + ${'$'}r.Out) }
    }
}

# AppStep DESCRIPTION LINE: uninstall an app we installed, only with -RemoveApps
function AppStep([string]${'$'}What, [string]${'$'}Line) {
    if (${'$'}RemoveApps) { Step ${'$'}What ${'$'}Line; return }
    ${'$'}script:Kept++
    if (${'$'}DryRun) { Write-Output ('# kept (needs -RemoveApps): ' + ${'$'}Line); return }
    Write-Output ('kept     ' + ${'$'}What + ' (add -RemoveApps to remove it too)')
}

# NotHere DESCRIPTION WHY: a change that cannot be put back from a computer
function NotHere([string]${'$'}What, [string]${'$'}Why) {
    ${'$'}script:Skipped++
    if (${'$'}DryRun) { Write-Output ('# not from a computer: ' + ${'$'}What + ': ' + ${'$'}Why); return }
    Write-Output ('skipped  ' + ${'$'}What + ': ' + ${'$'}Why)
}

if (-not ${'$'}DryRun) { Test-Tv }
"""

    /**
     * Runs after every step line; it reads the script-scope counters that the step functions
     * raised, so their values survive the function calls.
     */
    private val PS_FOOTER = """
if (${'$'}DryRun) { exit 0 }
Write-Output ''
Write-Output ('Done: {0} put back, {1} failed, {2} kept, {3} not possible from here.' -f ${'$'}script:Done, ${'$'}script:Failed, ${'$'}script:Kept, ${'$'}script:Skipped)
if (${'$'}script:Failed -gt 0) {
    Write-Output 'Some steps failed. The lines above show the command and what the TV said.'
    exit 1
}
Write-Output 'If the home screen has not changed yet, press Home on the remote or restart the TV.'
exit 0
"""
}
