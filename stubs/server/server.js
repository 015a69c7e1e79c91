// A plain stand-in for the game's realtime server (not the real one): a socket.io 2.x server on
// 127.0.0.1 at the port given as its argument. It answers each "heartbeat" with a "heartbeat"
// carrying the same payload and sends every other event back to its sender as it came.
// Start: node stubs/server/server.js PORT
var port = parseInt(process.argv[2], 10);
var server = require('http').createServer();
var io = require('socket.io')(server);

io.on('connection', function (socket) {
	// packet is [event, ...payload]: emitting it back answers "heartbeat" with "heartbeat" and echoes the rest.
	socket.use(function (packet, next) {
		socket.emit.apply(socket, packet);
	});
});

server.listen(port, '127.0.0.1', function () {
	console.log('listening on 127.0.0.1:' + port);
});
