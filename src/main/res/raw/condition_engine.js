// Default script of the condition engine. It runs once per batch, before any message script and in
// the same global scope, after the bindings (_Time, _Mock, _Require, ...) exist.

// Values read for the batch, under "<Binding>:<suffix>" keys; ConditionEngine.exportCache exports
// them (without "Require:common") for diagnostics and templates.
var _Cache = { data: {} };

function _cached(key, read) {
    if (!(key in _Cache.data)) {
        _Cache.data[key] = read();
    }
    return _Cache.data[key];
}

// Script modules stored by sync under "<name>.js", each run once per batch. Its completion value
// is returned, and cached as "Require:<name>"; a missing module gives undefined.
var _modules = {};

function Require(name) {
    if (!(name in _modules)) {
        var source = _Require.script(name);
        _modules[name] = source === undefined ? undefined : (0, eval)(source);
        _Cache.data["Require:" + name] = _modules[name];
    }
    return _modules[name];
}

// Time checks. Each passes when its debug skip (pref debug-mock-skip-<name>) is set, and all of
// them pass while "timeChecks" is skipped.
function _skipped(name) {
    return _Mock.skip(name) || _Mock.skip("timeChecks");
}

function minDaysRunning(days) {
    return _skipped("minDaysRunning")
        || _cached("Time:daysRunning", function () { return _Time.daysRunning(); }) >= days;
}

function minDaysSinceLastShown(days) {
    return _skipped("minDaysSinceLastShown")
        || _cached("Notification:daysSinceLastShown",
            function () { return _Notification.daysSinceLastShown(); }) >= days;
}

function minDaysSinceThisShown(days) {
    return _skipped("minDaysSinceThisShown")
        || _History.daysSinceLastShown(Context.name) >= days;
}

// True when the hour of day is in [fromHour, toHour); a range may wrap past midnight.
function timeOfDayChecks(fromHour, toHour) {
    if (_skipped("timeOfDayChecks")) {
        return true;
    }
    var hour = new Date(_cached("Time:now", function () { return _Time.now(); })).getHours();
    return fromHour <= toHour ? hour >= fromHour && hour < toHour : hour >= fromHour || hour < toHour;
}

// All of the checks whose limits are given, e.g. {daysRunning: 3, daysSinceLastShown: 1,
// daysSinceThisShown: 30, hours: [9, 21]}.
function timeChecks(limits) {
    return (limits.daysRunning === undefined || minDaysRunning(limits.daysRunning))
        && (limits.daysSinceLastShown === undefined || minDaysSinceLastShown(limits.daysSinceLastShown))
        && (limits.daysSinceThisShown === undefined || minDaysSinceThisShown(limits.daysSinceThisShown))
        && (limits.hours === undefined || timeOfDayChecks(limits.hours[0], limits.hours[1]));
}
