// 页面与原生桥 PnSDKNative 之间的调用：PnSDK.call(method, args) 返回 Promise，
// 原生以 PnSDK.resolvePromise({promiseId, result, error}) 回复。
(function () {
  var seq = 0;
  var pending = {};
  window.PnSDK = {
    call: function (method, args) {
      var promiseId = String(++seq);
      var msg = Object.assign({}, args || {}, {method: method, promiseId: promiseId});
      return new Promise(function (resolve, reject) {
        pending[promiseId] = {resolve: resolve, reject: reject};
        PnSDKNative.Method(JSON.stringify(msg));
      });
    },
    resolvePromise: function (res) {
      var p = pending[res.promiseId];
      if (!p) return;
      delete pending[res.promiseId];
      if (res.error) p.reject(res.error); else p.resolve(res.result);
    },
    // 商品列表（products 的回复），页面可覆盖
    onProduct: function (list) {}
  };
})();
