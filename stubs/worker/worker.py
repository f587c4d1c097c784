#!/usr/bin/env python3
"""Stand-in for a tse worker: a small HTTP server answering the endpoints the master calls.

It registers with the master as WORKER at start and unregisters when stopped (SIGTERM or Ctrl-C).
It runs one task type for real, SHELL: the shell command in the task's data under "command";
exit code 0 gives SUCCESS, any other FAILED; the output is the result. Stop ends a running command.

    python3 stubs/worker/worker.py --master http://127.0.0.1:8080 --port 18081 [--ip 127.0.0.1]
"""
import argparse
import os
import json
import signal
import subprocess
import sys
import threading
import time
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

TASK_TYPE = "SHELL"
running = {}  # task instance id -> {"ctx": context, "proc": Popen, "stopped": bool}
lock = threading.Lock()
args = None
started = int(time.time() * 1000)


def master_call(path):
    body = json.dumps({"ip": args.ip, "port": args.port, "type": "WORKER"}).encode()
    request = urllib.request.Request(args.master + path, body, {"Content-Type": "application/json"})
    with urllib.request.urlopen(request, timeout=10) as response:
        return json.loads(response.read())


def result(status, output=None, error=None):
    return {"taskExeStatus": status, "result": output, "errorMsg": error}


def execute(ctx):
    instance_id = ctx.get("taskInstanceId")
    command = ((ctx.get("task") or {}).get("data") or {}).get("command")
    if not command:
        return result("FAILED", error="task data has no command")
    proc = subprocess.Popen(command, shell=True, stdout=subprocess.PIPE, stderr=subprocess.PIPE, text=True,
                            start_new_session=True)
    entry = {"ctx": ctx, "proc": proc, "stopped": False}
    with lock:
        running[instance_id] = entry
    try:
        out, err = proc.communicate()
    finally:
        with lock:
            running.pop(instance_id, None)
    if entry["stopped"]:
        return result("STOPPED", out, "stopped")
    if proc.returncode == 0:
        return result("SUCCESS", out)
    return result("FAILED", out, err.strip() or "exit code %d" % proc.returncode)


def stop(ctx):
    with lock:
        entry = running.get(ctx.get("taskInstanceId"))
    if entry:
        entry["stopped"] = True
        try:
            os.killpg(entry["proc"].pid, signal.SIGKILL)
        except ProcessLookupError:
            pass
    return result("STOPPED", error="stopped")


def check_complete(ctx):
    with lock:
        alive = ctx.get("taskInstanceId") in running
    return result("HANG_UP") if alive else result("FAILED", error="task is not running on this worker")


def status():
    with lock:
        count = len(running)
    return {"ip": args.ip, "port": args.port, "runningTaskCnt": count, "startTime": started}


def task_status():
    with lock:
        return {"runningTasks": [entry["ctx"] for entry in running.values()]}


ROUTES = {
    "/worker/heartbeat": lambda body: None,
    "/worker/status": lambda body: status(),
    "/worker/task/status": lambda body: task_status(),
    "/worker/task/supportTaskType": lambda body: [TASK_TYPE],
    "/worker/task/init": lambda body: None,
    "/worker/task/execute": execute,
    "/worker/task/parallel": lambda body: True,
    "/worker/task/checkComplete": check_complete,
    "/worker/task/after": lambda body: None,
    "/worker/task/stop": stop,
}


class Handler(BaseHTTPRequestHandler):
    def answer(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            self.send_error(404)
            return
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"null") if length else None
        try:
            reply = {"success": True, "data": route(body)}
        except Exception as e:  # the master reads the error from the reply
            reply = {"success": False, "errorCode": type(e).__name__, "errorMsg": str(e)}
        data = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = answer
    do_POST = answer

    def log_message(self, fmt, *values):
        pass


def main():
    global args
    parser = argparse.ArgumentParser()
    parser.add_argument("--master", required=True)
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--ip", default="127.0.0.1")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("0.0.0.0", args.port), Handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    while True:
        try:
            master_call("/master/worker/register")
            break
        except OSError as e:
            print("register failed, retrying: %s" % e, file=sys.stderr)
            time.sleep(2)
    print("worker %s:%d registered with %s" % (args.ip, args.port, args.master), flush=True)
    done = threading.Event()
    signal.signal(signal.SIGTERM, lambda *a: done.set())
    signal.signal(signal.SIGINT, lambda *a: done.set())
    done.wait()
    try:
        master_call("/master/worker/unregister")
    except OSError as e:
        print("unregister failed: %s" % e, file=sys.stderr)
    server.shutdown()


if __name__ == "__main__":
    main()
