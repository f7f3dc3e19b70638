var _Cache = { data: {} };
