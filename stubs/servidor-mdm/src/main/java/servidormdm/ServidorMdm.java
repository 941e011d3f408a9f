// Stand-in for the MDM server that the app talks to (a server that commands other machines, with
// licence and Pix billing parts, which cannot be had here). It lets the app's code run: every
// licence answer refuses, and Pix charges are created but never paid. HTTP API and Socket.IO
// (namespace /dispositivos) share one port on 127.0.0.1. Options: see USO below.
package servidormdm;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServidorMdm {
    static final String USO = "opções: --porta 8080 --versao 1 --apk mdm.apk --pasta-apks apks "
        + "--apps apps.json --pix manual|automatico --valor 49.90 --minutos-pix 15";

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, String> opcoes;
    private final int porta;
    private final Map<String, Map<String, Object>> dispositivos = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> cobrancas = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> resultados = new CopyOnWriteArrayList<>();
    private final Map<String, SocketIOClient> conectados = new ConcurrentHashMap<>();

    ServidorMdm(Map<String, String> opcoes) {
        this.opcoes = opcoes;
        this.porta = Integer.parseInt(opcoes.getOrDefault("porta", "8080"));
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opcoes = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException(USO);
            opcoes.put(args[i].substring(2), args[i + 1]);
        }
        new ServidorMdm(opcoes).iniciar();
        System.out.println("Servidor MDM substituto em http://127.0.0.1:" + opcoes.getOrDefault("porta", "8080"));
        Thread.currentThread().join();
    }

    SocketIOServer iniciar() {
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(porta);
        cfg.setAllowCustomRequests(true);
        cfg.getSocketConfig().setReuseAddress(true);
        SocketIOServer servidor = new SocketIOServer(cfg);
        // As rotas HTTP ficam no mesmo pipeline do Socket.IO, antes do bloqueio de URL desconhecida.
        servidor.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "api", new Api());
            }
        });
        SocketIONamespace ns = servidor.addNamespace("/dispositivos");
        ns.addConnectListener(c -> {
            String serial = c.getHandshakeData().getSingleUrlParam("serial");
            if (serial != null) conectados.put(serial, c);
        });
        ns.addDisconnectListener(c -> conectados.values().remove(c));
        servidor.start();
        return servidor;
    }

    record Resposta(int status, Object corpo, byte[] bruto) {
        static Resposta json(int status, Object corpo) { return new Resposta(status, corpo, null); }
    }

    @ChannelHandler.Sharable
    private final class Api extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest req) throws Exception {
            Resposta r;
            try {
                r = rotear(req);
            } catch (Exception e) {
                r = Resposta.json(400, Map.of("mensagem", String.valueOf(e.getMessage())));
            }
            byte[] bytes = r.bruto() != null ? r.bruto() : json.writeValueAsBytes(r.corpo());
            FullHttpResponse resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(r.status()), Unpooled.wrappedBuffer(bytes));
            resp.headers().set(HttpHeaderNames.CONTENT_TYPE,
                r.bruto() != null ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
            HttpUtil.setContentLength(resp, bytes.length);
            HttpUtil.setKeepAlive(resp, HttpUtil.isKeepAlive(req));
            ctx.writeAndFlush(resp);
        }
    }

    private Resposta rotear(FullHttpRequest req) throws Exception {
        String[] p = new QueryStringDecoder(req.uri()).path().replaceAll("^/+|/+$", "").split("/");
        String caminho = String.join("/", p);
        boolean post = req.method().equals(HttpMethod.POST);
        String corpo = req.content().toString(StandardCharsets.UTF_8);

        if (post && caminho.equals("clientes/autenticar")) {
            return Resposta.json(401, Map.of("mensagem", "Licença recusada pelo servidor substituto."));
        }
        if (post && caminho.equals("dispositivos/heartbeat")) {
            Map<String, Object> d = lerJson(corpo);
            d.put("quando", System.currentTimeMillis());
            dispositivos.put(String.valueOf(d.get("numeroSerial")), d);
            return Resposta.json(200, heartbeatRecusado());
        }
        if (!post && caminho.equals("dispositivos")) return Resposta.json(200, dispositivos.values());
        if (!post && caminho.equals("configuracoes/versao")) {
            Map<String, Object> v = new LinkedHashMap<>();
            // 1 é o versionCode do app (src/main/AndroidManifest.xml): por padrão nada a atualizar.
            v.put("versaoMaisRecente", Integer.parseInt(opcoes.getOrDefault("versao", "1")));
            v.put("versaoMinimaObrigatoria", 0);
            v.put("urlDownloadApk", "http://127.0.0.1:" + porta + "/apks/" + opcoes.getOrDefault("apk", "mdm.apk"));
            v.put("forcarAtualizacaoImediata", false);
            return Resposta.json(200, v);
        }
        if (!post && p.length == 2 && p[0].equals("apks")) {
            Path pasta = Path.of(opcoes.getOrDefault("pasta-apks", "apks")).toAbsolutePath().normalize();
            Path arquivo = pasta.resolve(p[1]).normalize();
            if (!arquivo.startsWith(pasta) || !Files.isRegularFile(arquivo)) {
                return Resposta.json(404, Map.of("mensagem", "APK não encontrado."));
            }
            return new Resposta(200, null, Files.readAllBytes(arquivo));
        }
        if (post && caminho.equals("auth/dispositivo/provisionar")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, String.valueOf(lerJson(corpo).get("numeroSerial")));
            return Resposta.json(200, Map.of("tokenDispositivo", token));
        }
        if (!post && caminho.equals("aplicativos-gerenciados/resultados")) return Resposta.json(200, resultados);
        if (post && p.length == 3 && p[0].equals("ordens")) return enviarOrdem(p[1], p[2], corpo);

        // Daqui em diante só com um token emitido por este servidor.
        String auth = req.headers().get(HttpHeaderNames.AUTHORIZATION, "");
        boolean autorizado = auth.startsWith("Bearer ") && tokens.containsKey(auth.substring(7));
        if (caminho.startsWith("aplicativos-gerenciados/") || caminho.startsWith("dispositivos/pix")) {
            if (!autorizado) return Resposta.json(401, Map.of("mensagem", "Token de dispositivo inválido."));
        }
        if (!post && caminho.equals("aplicativos-gerenciados/equipamento")) {
            String arquivo = opcoes.get("apps");
            return new Resposta(200, null, arquivo == null ? "[]".getBytes() : Files.readAllBytes(Path.of(arquivo)));
        }
        if (post && p.length == 4 && caminho.startsWith("aplicativos-gerenciados/equipamento/") && p[3].equals("resultado")) {
            Map<String, Object> res = lerJson(corpo);
            res.put("appId", p[2]);
            resultados.add(res);
            return Resposta.json(200, Map.of("ok", true));
        }
        if (!post && caminho.equals("dispositivos/pix/modo")) {
            return Resposta.json(200, Map.of("automatico", "automatico".equals(opcoes.get("pix"))));
        }
        if (post && caminho.equals("dispositivos/pix")) return Resposta.json(200, novaCobranca());
        if (!post && p.length == 3 && caminho.startsWith("dispositivos/pix/")) {
            Map<String, Object> c = cobrancas.get(p[2]);
            return c == null ? Resposta.json(404, Map.of("mensagem", "Cobrança não encontrada.")) : Resposta.json(200, c);
        }
        return Resposta.json(404, Map.of("mensagem", "Rota desconhecida: " + caminho));
    }

    /** A licença é sempre recusada: o app encerra a sessão e volta à ativação. */
    private Map<String, Object> heartbeatRecusado() {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("horarioServidorMs", System.currentTimeMillis());
        h.put("vencimentoLicencaMs", 0L);
        h.put("statusLicenca", "PENDENTE_AUTENTICACAO");
        h.put("emPeriodoTeste", false);
        h.put("precisaBloquear", false);
        h.put("precisaAvisoExpiracao", false);
        h.put("diasRestantes", 0);
        h.put("dataVencimento", "");
        h.put("planoNome", "");
        h.put("valorMensal", 0.0);
        h.put("cliente", null);
        h.put("pix", null);
        h.put("atualizacao", null);
        return h;
    }

    /** Cobrança PENDENTE que nunca é paga aqui. */
    private Map<String, Object> novaCobranca() {
        String txid = UUID.randomUUID().toString().replace("-", "");
        double valor = Double.parseDouble(opcoes.getOrDefault("valor", "49.90"));
        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formato.setTimeZone(TimeZone.getTimeZone("UTC"));
        long minutos = Long.parseLong(opcoes.getOrDefault("minutos-pix", "15"));
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("txid", txid);
        c.put("status", "PENDENTE");
        c.put("valor", valor);
        c.put("expiraEm", formato.format(new Date(System.currentTimeMillis() + minutos * 60_000)));
        c.put("copiaECola", String.format(Locale.US, "PIX-SUBSTITUTO|txid=%s|valor=%.2f", txid, valor));
        cobrancas.put(txid, c);
        return c;
    }

    private Resposta enviarOrdem(String serial, String ordem, String corpo) throws Exception {
        SocketIOClient cliente = conectados.get(serial);
        if (cliente == null) return Resposta.json(404, Map.of("mensagem", "Dispositivo não conectado: " + serial));
        if (corpo.isBlank()) cliente.sendEvent(ordem);
        else cliente.sendEvent(ordem, lerJson(corpo));
        return Resposta.json(200, Map.of("enviado", ordem));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> lerJson(String corpo) throws Exception {
        return corpo.isBlank() ? new LinkedHashMap<>() : json.readValue(corpo, LinkedHashMap.class);
    }
}
