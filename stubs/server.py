# Stand-in for the Marathon server (not this project's): serves a folder on 127.0.0.1 at a port,
# over http, or over https when given a certificate and key, through Python's http.server
# (Last-Modified, Content-Length, HEAD and GET).
import argparse
import functools
import http.server
import ssl

parser = argparse.ArgumentParser()
parser.add_argument("folder")
parser.add_argument("port", type=int)
parser.add_argument("--cert")
parser.add_argument("--key")
args = parser.parse_args()

handler = functools.partial(http.server.SimpleHTTPRequestHandler, directory=args.folder)
httpd = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), handler)
if args.cert:
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(args.cert, args.key)
    httpd.socket = context.wrap_socket(httpd.socket, server_side=True)
httpd.serve_forever()
